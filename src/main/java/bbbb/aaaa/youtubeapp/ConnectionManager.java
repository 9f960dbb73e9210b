/*
 * Sends HTTP requests off the main thread and reports each result to a listener supplied by the
 * caller. The create*Connection methods build a GET, POST, PATCH or DELETE request with JSON
 * headers and hand it to a DoServiceRequestAsync task. That task runs the request on the shared
 * HttpClient, turns the status and body into a JsonElement or a ServiceException, and calls the
 * listener from onPostExecute. createPutConnection instead starts a DoPhotoUploadAsync task, which
 * streams raw bytes with HttpURLConnection. All tasks of one instance share the single
 * connectionCompleteListner field, so starting a new request replaces the listener that an
 * earlier, still running request will call.
 */
package bbbb.aaaa.youtubeapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectionManager  {
	
	private final static String HEADER_USERNAME_KEY = "uname";
	private final static String HEADER_CONTENT_TYPE_KEY = "Content-Type";
	private final static String HEADER_ACCEPT_KEY = "ACCEPT";
	private final static String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private final static String APPLICATION_JSON_VALUE = "application/json";
	/**
	 * Advertises gzip to the server, but the body is unzipped only when the response's
	 * Content-Encoding header actually contains gzip.
	 */
	private final static String VALUE_ACCEPT_ENCODING = "compress, gzip";
	/**
	 * Called on the main thread once per request that is not cancelled. result is the parsed body,
	 * or null for a 204 reply, a failure or an upload. update is true only for status 210, and
	 * exception is null on success.
	 */
	public interface onConnectionCompleteListener
	{
		public void onConnectionComplete(JsonElement result,boolean update,ServiceException exception);
	}
	
	private Context mContext;
	/**
	 * Built once in the constructor with 60 s connect and read timeouts, and reused by every
	 * request task of this instance.
	 */
	private HttpClient client;
	private onConnectionCompleteListener connectionCompleteListner;
	
	/**
	 * Only the latest task of each kind is held, so stopServices cancels that one and not earlier
	 * tasks started by the same instance.
	 */
	private DoServiceRequestAsync serviceAsyncOperation;
	private DoPhotoUploadAsync photoUploadAsyncOperation;
	
	/**
	 * Reuses HttpPost's entity support and only reports PATCH as the method, which the client
	 * sends as the verb on the request line.
	 */
	public class HttpPatch extends HttpPost {
	    public static final String METHOD_PATCH = "PATCH";
	    public HttpPatch(String url) {
	        super(url);
	    }
	    public String getMethod() {
	        return METHOD_PATCH;
	    }
	}
	
	
	public ConnectionManager(Context context)
	{
		mContext = context;
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used. 
		int timeoutConnection = 60000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		// A thread-safe connection manager on the default client's schemes, so that requests on
		// this client can overlap.
		DefaultHttpClient defaultClient = new DefaultHttpClient(httpParameters);
		// defaultClient is built only to borrow its default scheme registry (http on 80, https on
		// 443) for the thread-safe connection manager.
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParameters, defaultClient.getConnectionManager().getSchemeRegistry()), httpParameters);
	}
	
	/**
	 * imageSas is used as the complete target URL and picData as the body; the argument order must
	 * match the casts in DoPhotoUploadAsync.doInBackground.
	 */
	public void createPutConnection(String imageSas,byte[] picData,onConnectionCompleteListener lisner)
	{
		connectionCompleteListner = lisner;
		photoUploadAsyncOperation = new DoPhotoUploadAsync();
		photoUploadAsyncOperation.execute(imageSas,picData);
	}
	
	/**
	 * cancel(true) may interrupt the worker thread, and clearing the listener means a stopped
	 * request never reports back, even if its network call had already finished.
	 */
	public void stopServices()
	{
		if(serviceAsyncOperation !=null)
		{
			serviceAsyncOperation.cancel(true);
			connectionCompleteListner = null;
		}
		if(photoUploadAsyncOperation != null)
		{
			mContext.stopService(new Intent(mContext,DoPhotoUploadAsync.class));
			photoUploadAsyncOperation.cancel(true);
			connectionCompleteListner = null;
		}
	}	
	
	/**
	 * Caller headers are applied after the defaults, and setHeader replaces a header of the same
	 * name, so a caller can override Content-Type, ACCEPT or Accept-Encoding. extraUrl is used as
	 * the full request URL.
	 */
	public void createPostConnection(HashMap<String,String> headers,String extraUrl,String postData,onConnectionCompleteListener lisner)
	{
		connectionCompleteListner = lisner;
		HttpPost httpPost = new HttpPost(extraUrl);
		StringEntity entity = null;
		try {
			// The body is encoded as UTF-8, and setContentType below also marks the entity itself
			// as JSON.
			entity = new StringEntity(postData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		entity.setContentType(APPLICATION_JSON_VALUE);
		httpPost.setHeader(HEADER_CONTENT_TYPE_KEY, APPLICATION_JSON_VALUE);
		httpPost.setHeader(HEADER_ACCEPT_KEY, APPLICATION_JSON_VALUE);
		httpPost.setHeader(HEADER_ACCEPT_ENCODING, VALUE_ACCEPT_ENCODING);
		if(headers != null)
		{
			for(Map.Entry<String, String> entry : headers.entrySet()){
				  httpPost.setHeader(entry.getKey(),entry.getValue() );
			}
		}
		httpPost.setEntity(entity);
		serviceAsyncOperation  = new DoServiceRequestAsync();
		serviceAsyncOperation.execute(httpPost);		
	}
	
	/**
	 * Works like createPostConnection but takes no extra headers; postData goes out as a UTF-8
	 * JSON body.
	 */
	public void createPatchConnection(String extraUrl,String postData,onConnectionCompleteListener lisner)
	{
		connectionCompleteListner = lisner;
		HttpPatch httpPatch = new HttpPatch(extraUrl);
		StringEntity entity = null;
		try {
			entity = new StringEntity(postData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		entity.setContentType(APPLICATION_JSON_VALUE);
		httpPatch.setHeader(HEADER_CONTENT_TYPE_KEY, APPLICATION_JSON_VALUE);
		httpPatch.setHeader(HEADER_ACCEPT_KEY, APPLICATION_JSON_VALUE);
		httpPatch.setHeader(HEADER_ACCEPT_ENCODING, VALUE_ACCEPT_ENCODING);
		httpPatch.setEntity(entity);
		serviceAsyncOperation  = new DoServiceRequestAsync();
		serviceAsyncOperation.execute(httpPatch);		
	}
	
	/**
	 * Unlike the other requests, this task runs on THREAD_POOL_EXECUTOR, so several GETs can run
	 * at once instead of queuing on the serial AsyncTask executor.
	 */
	public void createGetConnection(HashMap<String,String> headers,String extraUrl,onConnectionCompleteListener listener)
	{		
		connectionCompleteListner = listener;
		HttpGet get = new HttpGet(extraUrl);
		get.setHeader(HEADER_CONTENT_TYPE_KEY, APPLICATION_JSON_VALUE);
		get.setHeader(HEADER_ACCEPT_KEY, APPLICATION_JSON_VALUE);
		get.setHeader(HEADER_ACCEPT_ENCODING, VALUE_ACCEPT_ENCODING);
		if(headers != null)
		{
			for(Map.Entry<String, String> entry : headers.entrySet()){
				get.setHeader(entry.getKey(),entry.getValue() );
			}
		}	
		serviceAsyncOperation = new DoServiceRequestAsync();
		serviceAsyncOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,get);
	}
	
	/**
	 * No Accept-Encoding is sent here, so the reply is read as plain UTF-8 unless the server
	 * compresses it anyway.
	 */
	public void createDeleteConnection(String extraUrl,onConnectionCompleteListener listener)
	{	
		connectionCompleteListner = listener;
		HttpDelete delete = new HttpDelete(extraUrl);
		delete.setHeader(HEADER_CONTENT_TYPE_KEY, APPLICATION_JSON_VALUE);
		delete.setHeader(HEADER_ACCEPT_KEY, APPLICATION_JSON_VALUE);	
		serviceAsyncOperation = new DoServiceRequestAsync();
		serviceAsyncOperation.execute(delete);
	}
	
	/**
	 * doInBackground stores its outcome in fields that onPostExecute then reads on the main
	 * thread. An AsyncTask runs only once, so these fields never need resetting.
	 */
	private class DoServiceRequestAsync extends AsyncTask<HttpUriRequest, Integer, Void>
	{		
		JsonElement response;
		ServiceException error;
		boolean update = false;
		
		@Override
		protected void onCancelled() {
			connectionCompleteListner = null;
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(HttpUriRequest... requests) {
			try {
				HttpResponse res = null;
				// HttpPatch is a subclass of HttpPost, so it is executed by the first branch
				if(requests[0] instanceof HttpPost)
					res = client.execute(requests[0]);
				else if(requests[0] instanceof HttpPatch)
					res = client.execute(requests[0]);
				if(requests[0] instanceof HttpGet)
					res = client.execute(requests[0]);
				if(requests[0] instanceof HttpDelete)
					res = client.execute(requests[0]);
				int code = res.getStatusLine().getStatusCode();
				String msg  = res.getStatusLine().getReasonPhrase();
				// 300 counts as success. Any code below 200 or above 300 becomes a
				// ServiceException with the reason phrase, and the body is not parsed.
				if(code < 200 || code >300)
					error = new ServiceException(msg, code);
				else
				{
					if(code != 204) //if no content provided no point in doing parser
					{
						try
						{
							// Whether to unzip is decided per response, because the server may
							// ignore Accept-Encoding. The match is case-insensitive and on a
							// substring, so "GZIP" and "x-gzip" both count.
							Header contentEncoding = res.getFirstHeader("Content-Encoding");
				            String encodeType = null;
				            if(contentEncoding != null)
				            {
				            	 encodeType = contentEncoding.getValue();
				            }
				            boolean gzipped = encodeType != null && encodeType.toLowerCase().contains("gzip");						
							BufferedReader bufferReader;
							if (gzipped) {
								GZIPInputStream inputStream = new GZIPInputStream(res.getEntity().getContent());
			                	bufferReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));			                    
			                } else {
			                	bufferReader = new BufferedReader(new InputStreamReader(res.getEntity().getContent(), "UTF-8"));			                    
			                }
							StringBuilder stringBuilderResponse = new StringBuilder();
							String strLine = null;
							// readLine drops line breaks. JSON tolerates this, because outside
							// strings they are only whitespace between tokens.
							while ((strLine = bufferReader.readLine()) != null){
								stringBuilderResponse.append(strLine);
							}
							JsonParser parser = new JsonParser();
							// Malformed JSON throws a JsonSyntaxException, which the catch below
							// turns into error -1001.
							response = parser.parse(stringBuilderResponse.toString());
							if(response == null)
							{
								error = new ServiceException("Not found", 404);
							}
						}
						catch(Exception e)
						{
							// -1001 marks a failure on the client side rather than an HTTP status:
							// here a read, unzip or parse error after a 2xx reply.
							error = new ServiceException(e.getMessage(), -1001);
						}
					}
					// update is set for 210 even when parsing failed, so a listener must check
					// exception before trusting result.
					if(code == 210)
						update = true;
				}
				// Reads what is left of the body, so the connection is freed for the next request.
				if(res.getEntity() != null)
					res.getEntity().consumeContent();
			} catch (ClientProtocolException e) {
				// This catch must stay before the IOException one, because ClientProtocolException
				// is a subclass of IOException. A message containing "timed out" gets the same
				// connectivity text as an IOException; any other message is passed through.
				e.printStackTrace();
				response = null;
				if(e.getMessage().contains("timed out"))
					error = new ServiceException("Connection timed out. Please check your internet connection.", -1001);
				else
					error = new ServiceException(e.getMessage(), -1001);
			} catch (IOException e) {
				e.printStackTrace();
				response = null;
				// Every other IOException, including socket and connect timeouts from the 60 s
				// limits, is reported with the same connectivity message and code -1001.
				error = new ServiceException("Connection timed out. Please check your internet connection.", -1001);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			// The null check covers a listener cleared by stopServices or by any task's
			// onCancelled, since they all share one field.
			if(connectionCompleteListner != null)
				connectionCompleteListner.onConnectionComplete(response, update,error);
			super.onPostExecute(args);
		}		
	}
	
	/**
	 * Expects params = {String url, byte[] data} and PUTs the raw bytes as a block blob. response
	 * stays null, so success is reported only as a null error.
	 */
	private class DoPhotoUploadAsync extends AsyncTask<Object, Integer, Void>
	{		
		JsonElement response = null;
		ServiceException error = null;
		
		@Override
		protected void onCancelled() {
			connectionCompleteListner = null;
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Object... params) {
			String url = (String)params[0];
			byte[] photoData = (byte[])params[1];
			
			ByteArrayInputStream fileInputStream = null; 
			int bytesRead, bytesAvailable, bufferSize;
			byte[] buffer;
			// Bytes are copied in chunks of at most 2000, with progress published after each
			// chunk. Example: 5000 bytes are written as 2000, 2000 and 1000, with progress 40, 80
			// and 100.
			int maxBufferSize = 2000;
			int totalSize = 0;
			HttpURLConnection conn = null;
			try { 				
				fileInputStream = new ByteArrayInputStream(photoData);					
				conn = (HttpURLConnection)new URL(url).openConnection(); 
				conn.setDoInput(true);
				conn.setDoOutput(true); 
				conn.setUseCaches(false); 
				conn.setRequestMethod("PUT"); 
				
				conn.setRequestProperty("Connection", "Keep-Alive"); 
				conn.setRequestProperty("Content-Type", "image/png");
				conn.addRequestProperty("x-ms-blob-type", "BlockBlob");
				// Fixed-length mode streams the body without buffering all of it and sends
				// Content-Length, so exactly photoData.length bytes must be written.
				conn.setFixedLengthStreamingMode(photoData.length);
				DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );				
				// For a ByteArrayInputStream, available() is exactly the unread count, so at the
				// end read returns -1 and the loop stops. For an empty array the loop is skipped,
				// so totalSize is never used as a zero divisor.
				bytesAvailable = fileInputStream.available(); 
				totalSize = photoData.length;
				bufferSize = Math.min( bytesAvailable, maxBufferSize );
				buffer = new byte[ bufferSize ];
				int bytesReadSum = 0;
				bytesRead = fileInputStream.read( buffer, 0 , bufferSize ); 
				  
				while( bytesRead > 0 ) { 
					// write data to buffer
					dos.write( buffer, 0, bufferSize ); 
					// increase the sum of how much has been read by the amount that has been read in buffer.
					bytesReadSum += bytesRead;
					// find out how much bytes available after the previous chunck
					bytesAvailable = fileInputStream.available(); 
					// Publish progress to show on progress bar
					this.publishProgress( (int)(bytesReadSum*100/totalSize) );
					bufferSize = Math.min( bytesAvailable, maxBufferSize); 
					// read again from remaining bytes
					bytesRead = fileInputStream.read( buffer, 0, bufferSize ); 
				}
						
				// getResponseCode completes the request and waits for the status line; the same
				// 200 to 300 range as DoServiceRequestAsync counts as success.
				int serverResponseCode = conn.getResponseCode();
				String serverResponseMessage = conn.getResponseMessage();
				if(serverResponseCode < 200 || serverResponseCode >300)
					error = new ServiceException(serverResponseMessage, serverResponseCode);
				// close streams
				fileInputStream.close(); 
				dos.flush();
				dos.close();		     
			} catch (Exception e) {
				// Any failure, such as a malformed URL or an I/O error while writing, becomes code
				// -1001 with the exception's localized message.
				error = new ServiceException(e.getLocalizedMessage(),-1001);
			} finally {
				// Runs on every path, so the connection is released even after an exception.
				if(conn != null)
					conn.disconnect();
			}
			
			
			
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			if(connectionCompleteListner != null)
				connectionCompleteListner.onConnectionComplete(response, false,error);
			super.onPostExecute(args);
		}
		
		/**
		 * Receives the percentages published by the write loop, on the main thread.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			}

		}
	
}
