/*
 * Turns the daily alarm broadcast into a reminder: onReceive builds a PendingIntent that starts
 * MainActivity, wraps it in an auto-cancelling notification titled with the app name, and posts it
 * under one fixed id.
 */
package bbbb.aaaa.youtubeapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the daily alarm that MainActivity.setAlarm sets, and reminds the user with a
 * notification that opens the app.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * A single fixed id means each alarm replaces the previous reminder instead of adding another
     * one.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent openApp = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every alarm,
        // refreshing its extras rather than creating a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("It's time for your exercises!")
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }
}
