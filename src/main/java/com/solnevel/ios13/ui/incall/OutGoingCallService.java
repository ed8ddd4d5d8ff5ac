/*
 * Foreground service that holds the outgoing-call notification while a call is being placed. It
 * uses the same action protocol as the incoming service: startOutgoingCall starts it in the
 * foreground, onStartCommand posts notification 222 built by NotificationHelper, and
 * stopOutgoingCall removes that notification and stops the service.
 */
package com.solnevel.ios13.ui.incall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.solnevel.ios13.util.NotificationHelper;

public class OutGoingCallService extends Service {
    private void stopCallNotification() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * InCallServiceImpl calls this both when an outgoing call moves to the ongoing service and
     * when the call is removed, so a stop can reach a service that is not running, which then
     * starts only to stop again.
     */
    public static void stopOutgoingCall(Context context) {
        Intent i = new Intent(context, OutGoingCallService.class);
        i.setAction("action_stop_foreground_service");
        context.startService(i);
    }

    public static void startOutgoingCall(Context context, String number, String name) {
        Intent i = new Intent(context, OutGoingCallService.class);
        i.setAction("action_start_outgoing_call");
        i.putExtra("number", number);
        i.putExtra("name", name);
        ContextCompat.startForegroundService(context, i);
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("action_start_outgoing_call")) {
            showNotification(intent.getStringExtra("number"), intent.getStringExtra("name"));
        } else if (action.equals("action_stop_foreground_service")) {
            stopCallNotification();
        }
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void showNotification(String number, String title) {
        startForeground(222, new NotificationHelper(getApplicationContext()).createCallNotification(number, title));
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

}
