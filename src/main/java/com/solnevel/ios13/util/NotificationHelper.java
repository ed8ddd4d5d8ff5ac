/*
 * Builds, shows and cancels the app's notifications on a single default channel. The constructor
 * creates that soundless channel on Android 8.0 and later if it is not already registered. Every
 * notification then goes through buildNotification, which applies the shared styling and adds up
 * to two action buttons. The call notifications open OutGoingCallActivity with the name and number
 * as extras. The ongoing variant returns its builder unbuilt so the caller can post it or change
 * it further, and cancelAll clears a fixed set of ids through a temporary helper instance.
 */
package com.solnevel.ios13.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solnevel.ios13.R;
import com.solnevel.ios13.ui.incall.OutGoingCallActivity;

public class NotificationHelper {

    private NotificationManager notificationManager;
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The API check is needed because NotificationChannel exists only from API 26. The lookup
        // lets later constructions skip re-creating a channel that Android has already persisted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                notificationManager.getNotificationChannel("channel_id_default") == null) {
            NotificationChannel defaultChannel = new NotificationChannel("channel_id_default", "Default Channel", NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.setSound(null, null);
            defaultChannel.setLightColor(Color.GREEN);
            notificationManager.createNotificationChannel(defaultChannel);
        }
    }

    /**
     * Applies the shared styling to each notification: channel_id_default, public lock-screen
     * visibility, no timestamp and the primary app color. Both labels must be non-null because
     * isEmpty is called on them; callers omit a button by passing an empty label with a null
     * intent.
     */
    private NotificationCompat.Builder buildNotification(String title, String body, boolean isOnGoing, Bitmap largeIcon,
                                                         int smallIcon, int priority,
                                                         PendingIntent pendingIntent, boolean autoCancel, String appName,
                                                         PendingIntent pendingAppIntent,
                                                         String missedCall,
                                                         PendingIntent missedIntent) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_id_default");
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setVibrate(new long[]{0});
        builder.setTicker(body);
        builder.setShowWhen(false);
        builder.setOngoing(isOnGoing);
        builder.setContentText(body);
        builder.setContentTitle(title);
        builder.setPriority(priority);
        builder.setAutoCancel(autoCancel);
        builder.setSmallIcon(smallIcon);
        builder.setContentIntent(pendingIntent);
        // An action is added only for a non-empty title
        if (!appName.isEmpty()) {
            builder.addAction(0, appName, pendingAppIntent);
        }
        if (!missedCall.isEmpty()) {
            builder.addAction(0, missedCall, missedIntent);
        }
        builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        builder.setLargeIcon(largeIcon);
        return builder;
    }

    private void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    /**
     * Cancels the three fixed ids; NotificationManager ignores an id that is not currently shown.
     */
    public static void cancelAll(Context context) {
        cancelNotificationIds(context, new int[]{111, 222, 333});
    }


    private static void cancelNotificationIds(Context context, int[] ids) {
        NotificationHelper helper = new NotificationHelper(context);
        for (int id : ids) {
            helper.cancelNotification(id);
        }
    }


    public Notification createCallNotification(String number, String name) {
        Intent activityIntent = new Intent(context, OutGoingCallActivity.class);
        activityIntent.putExtra("name", name);
        activityIntent.putExtra("number", number);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 99 differs from the 0 used for the ongoing notification, so the two
        // PendingIntents stay distinct even though they target the same activity.
        // FLAG_UPDATE_CURRENT refreshes an existing matching intent with the newest name and
        // number.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 99, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The title falls back to the number when the name is empty. isOnGoing is true so the
        // notification cannot be swiped away while the call lasts.
        NotificationCompat.Builder builder = buildNotification((name.isEmpty() ? number : name), context.getString(R.string.calling),true , BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_contact)
                , R.mipmap.ic_launcher,
                NotificationCompat.PRIORITY_LOW, contentIntent, false,"",null,
                "",null);
        return builder.build();
    }

    public NotificationCompat.Builder createOngoingCallNotification(String number, String name,String time, int priority) {
        Intent activityIntent = new Intent(context, OutGoingCallActivity.class);
        activityIntent.putExtra("name", name);
        activityIntent.putExtra("number", number);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // String.format inserts time into the ongoing_call resource, which is expected to hold one
        // placeholder. Priority comes from the caller here, unlike the fixed low priority of the
        // calling notification.
        NotificationCompat.Builder builder = buildNotification((name.isEmpty() ? number : name), String.format(context.getString(R.string.ongoing_call),time),true , BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_contact)
                , R.mipmap.ic_launcher,
                priority, contentIntent, false,"",null,
                "",null);
        return builder;
    }

    /**
     * Posting with an id that is already shown replaces that notification instead of adding a
     * second one.
     */
    void showNotification(int notificationId, String title, String body, boolean isOnGoing, Bitmap largeIcon, int smallIcon,
                          int priority, PendingIntent notifIntent,
                          boolean autoCancel, String appName,
                          PendingIntent pendingAppIntent,
                          String missedCall, PendingIntent missedIntent) {
        NotificationCompat.Builder builder = buildNotification(title, body,isOnGoing, largeIcon, smallIcon, priority, notifIntent, autoCancel, appName,pendingAppIntent,missedCall,missedIntent);
        notificationManager.notify(notificationId, builder.build());
    }


}
