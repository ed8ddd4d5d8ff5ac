package com.solnevel.ios13.ui.incall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.solnevel.ios13.util.IncomingCallNotifier;

/**
 * Foreground service that shows the incoming-call notification with id 111. The other call
 * services use 222 and 333, so their notifications don't replace each other.
 */
public class IncomingCallService extends Service {

    private void stopCallNotification() {
        stopForeground(true);
        stopSelf();
    }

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
        char c = 65535;
        // The hash narrows the match and equals() confirms it. An unknown action leaves c at 65535
        // and does nothing.
        int hashCode = action.hashCode();
        if (hashCode != -207581171) {
            if (hashCode == -193234383 && action.equals("action_start_incoming_call")) {
                c = 0;
            }
        } else if (action.equals("action_stop_foreground_service")) {
            c = 1;
        }
        if (c == 0) {
            showNotification(intent.getStringExtra("number"), intent.getStringExtra("name"));
        } else if (c == 1) {
            stopCallNotification();
        }
        // START_NOT_STICKY: the service is not recreated if the process is killed.
        return 2;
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
