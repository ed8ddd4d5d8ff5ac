/*
 * Foreground service that keeps the incoming-call notification on screen. The static helpers send
 * it an action. startIncomingCall goes through startForegroundService, so onStartCommand must
 * reach startForeground, which showNotification does with notification id 111. stopIncomingCall
 * removes that notification and stops the service.
 */
package com.solnevel.ios13.ui.incall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.solnevel.ios13.util.IncomingCallNotifier;

public class IncomingCallService extends Service {

    private void stopCallNotification() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * Uses plain startService; if the service is not running, this creates it only for
     * onStartCommand to stop it again.
     */
    public static void stopIncomingCall(Context context) {
        Intent i = new Intent(context, IncomingCallService.class);
        i.setAction("action_stop_foreground_service");
        context.startService(i);
    }

    public static void startIncomingCall(Context context, String number, String name) {
        Intent i = new Intent(context, IncomingCallService.class);
        i.setAction("action_start_incoming_call");
        i.putExtra("name", name);
        i.putExtra("number", number);
        ContextCompat.startForegroundService(context, i);
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("action_start_incoming_call")) {
            showNotification(intent.getStringExtra("number"), intent.getStringExtra("name"));
        } else if (action.equals("action_stop_foreground_service")) {
            stopCallNotification();
        }
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void showNotification(String number, String name) {
        startForeground(111, new IncomingCallNotifier(getApplicationContext()).buildIncomingNotification(number, name));
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
    }



    public void onDestroy() {
        super.onDestroy();
    }
}
