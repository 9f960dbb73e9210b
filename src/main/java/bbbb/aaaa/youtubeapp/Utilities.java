/*
 * Static helpers used across screens: a toast for a failed ServiceException, a connectivity check,
 * and the screen size in pixels. handleErrors picks its message from the error code, then notifies
 * an optional listener so the caller can carry on after the toast.
 */
package bbbb.aaaa.youtubeapp;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.widget.Toast;

public class Utilities {


    /**
     * Codes below zero count as connection failures, and -1009 has its own message. Codes of 500
     * and above mean a server error. Any other code, such as 404, gets the generic message. The
     * listener, when given, is called after the toast.
     */
    public static void handleErrors(Context _activityContext, ServiceException exc, DataManager.ServiceType serviceType, OnErrorHandleListener listener) {
        // -1009: not connected to the internet
        if(exc.getCode() == -1009){
            Toast.makeText(_activityContext, "No internet connection, please check your connection", Toast.LENGTH_SHORT).show();
        } else if (exc.getCode() < 0){
            Toast.makeText(_activityContext, "Please check your internet connection and retry", Toast.LENGTH_SHORT).show();
        } else {
            if(exc.getCode() >= 500){
                Toast.makeText(_activityContext, "Could not connect to server, please retry", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(_activityContext, "Sorry, Something went wrong!", Toast.LENGTH_SHORT).show();
            }
        }

        if(listener != null) {
            listener.onErrorHandleComplete();
        }
    }

    /**
     * Checks ConnectivityManager network type 0 (mobile), then type 1 (Wi-Fi); it returns true
     * only if either reports CONNECTED. Any exception, including a null service, yields false.
     */
    public static boolean checkInternetConnection(Context _activity) {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) _activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(0);
            if (netInfo != null
                    && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(1);
                if (netInfo != null
                        && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return status;
    }

    /**
     * Width and height are read in pixels from the display metrics.
     */
    public static Point sizeOfScreen(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Point size = new Point();
        size.x = width;
        size.y = height;

        return size;
    }


    public interface OnErrorHandleListener {
        void onErrorHandleComplete();
    }
}
