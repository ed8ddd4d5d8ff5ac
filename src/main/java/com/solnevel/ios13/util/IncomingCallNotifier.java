/*
 * Builds the ongoing notification for an incoming call. The constructor creates the
 * high-importance channel on Android O and later, so an instance must exist before any
 * notification is built. buildIncomingNotification points a PendingIntent at IncomingCallActivity
 * with the caller's name and number. It then passes that intent to buildNotification, which sets
 * the common fields and returns the builder.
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
import com.solnevel.ios13.ui.incall.IncomingCallActivity;

public class IncomingCallNotifier {
    private Context context;

    public IncomingCallNotifier(Context context) {
        this.context = context;
        // Looks up the service by its plain name, which matches Context.NOTIFICATION_SERVICE.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when absent. Android keeps an existing channel's sound
            // and importance, so changing these values has no effect on devices that already have
            // the channel.
            if (notificationManager.getNotificationChannel("importance_high_channel_id_default") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("importance_high_channel_id_default", "channel_importance_high_description_default", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setSound(null, null);
                notificationChannel.setLightColor(Color.GREEN);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Every notification uses the channel created in the constructor. An action is added only for a
     * non-empty title.
     */
    private NotificationCompat.Builder buildNotification(String title, String text, boolean ongoing, Bitmap largeIcon, int smallIcon, int priority, PendingIntent contentIntent, boolean autoCancel, String firstActionTitle, PendingIntent firstActionIntent, String secondActionTitle, PendingIntent secondActionIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "importance_high_channel_id_default");
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setVibrate(new long[]{0});
        builder.setTicker(text);
        builder.setShowWhen(false);
        builder.setOngoing(ongoing);
        builder.setContentText(text);
        builder.setContentTitle(title);
        builder.setPriority(priority);
        builder.setAutoCancel(autoCancel);
        builder.setSmallIcon(smallIcon);
        builder.setContentIntent(contentIntent);
        if (!firstActionTitle.isEmpty()) {
            builder.addAction(0, firstActionTitle, firstActionIntent);
        }
        if (!secondActionTitle.isEmpty()) {
            builder.addAction(0, secondActionTitle, secondActionIntent);
        }
        builder.setColor(ContextCompat.getColor(this.context, R.color.colorPrimary));
        builder.setLargeIcon(largeIcon);
        return builder;
    }

    public Notification buildIncomingNotification(String number, String name) {
        Intent intent = new Intent(this.context, IncomingCallActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("number", number);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with request code 0 makes a later call replace the extras of the
        // same PendingIntent, so the activity reads the latest caller. SINGLE_TOP delivers the
        // intent to an activity already on top instead of creating another one.
        PendingIntent activity = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // An empty name falls back to the number as the title. The notification is ongoing, not
        // auto-cancelled, at maximum priority and has no actions.
        return buildNotification(name.isEmpty() ? number : name, this.context.getString(R.string.incoming_call), true, BitmapFactory.decodeResource(this.context.getResources(), R.drawable.bg_contact), R.mipmap.ic_launcher, NotificationCompat.PRIORITY_MAX, activity, false, "", null, "", null).build();
    }
}
