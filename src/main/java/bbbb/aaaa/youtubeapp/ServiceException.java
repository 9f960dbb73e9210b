/*
 * Exception that carries an integer code beside its message; Utilities.handleErrors picks a toast
 * from that code.
 */
package bbbb.aaaa.youtubeapp;

public class ServiceException extends Exception {

	private static final long serialVersionUID = -8388020472631521565L;
	private int errorCode;

	public ServiceException(String exc, int code) {
		super(exc);
		errorCode = code;
	}

	/**
	 * @return errorCode
	 */
	public int getCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		return super.getMessage();
	}
}
