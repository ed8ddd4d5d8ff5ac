/*
 * Foreground service that shows the running talk time of a connected call. startOngoingCall
 * creates a Timer whose CallTimerTask runs once a second on the timer thread: it adds 1000 ms to
 * timeCounter, formats the total, broadcasts the text as action_time_update and refreshes
 * notification 333 through startForeground. stopOngoingCall cancels the timer and task, removes
 * the notification and stops the service. The notification builder is created on the first tick
 * and reused on later ticks, which change only its title and text.
 */
package com.solnevel.ios13.ui.incall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solnevel.ios13.R;
import com.solnevel.ios13.util.NotificationHelper;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class OnGoingCallService extends Service {
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Elapsed call time in milliseconds; it lives as long as this service instance, so a new
     * instance counts from zero.
     */
    private int timeCounter = 0;
    private CallTimerTask timerTask;
    private Timer timer;

    public static void stopOngoingCall(Context context) {
        Intent i = new Intent(context, OnGoingCallService.class);
        i.setAction("action_stop_foreground_service");
        context.startService(i);
    }

    public static void startOngoingCall(Context context, String number, String name) {
        Intent i = new Intent(context, OnGoingCallService.class);
        i.setAction("action_start_ongoing_call");
        i.putExtra("number", number);
        i.putExtra("name", name);
        ContextCompat.startForegroundService(context, i);
    }

    /**
     * Cancelling the Timer ends its thread; the null checks skip the cancels when nothing is
     * running, and the foreground notification is removed and the service stopped in every case.
     */
    private void stopTimer() {
        Timer currentTimer = this.timer;
        if (currentTimer != null) {
            currentTimer.cancel();
            this.timer = null;
        }
        TimerTask currentTask = this.timerTask;
        if (currentTask != null) {
            currentTask.cancel();
            this.timerTask = null;
        }
        stopForeground(true);
        stopSelf();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("action_start_ongoing_call")) {
            startTimer(intent.getStringExtra("number"), intent.getStringExtra("name"));
        } else if (action.equals("action_stop_foreground_service")) {
            stopTimer();
        }
        return START_NOT_STICKY;
    }

    /**
     * The first tick comes after one second, then one every second, each timed from the end of the
     * previous tick.
     */
    private void startTimer(String number, String name) {
        CallTimerTask callTimerTask = new CallTimerTask(number, name);
        this.timerTask = callTimerTask;
        Timer newTimer = new Timer();
        this.timer = newTimer;
        newTimer.schedule(callTimerTask, 1000, 1000);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    private class CallTimerTask extends TimerTask {
        private String number;
        private String name;

        CallTimerTask(String number, String name) {
            this.number = number;
            this.name = name;
        }

        // Formats the elapsed time as HH:mm:ss (whole days are dropped).
        private String formatElapsed() {
            // Example: a timeCounter of 3,723,000 gives 3723 seconds, 0 days, 1 hour and 123
            // remaining seconds, so 01:02:03; a timeCounter of 90,000,000 gives 1 day, leaving
            // 3600 seconds, so 01:00:00.
            StringBuilder sb = new StringBuilder();
            int millis = OnGoingCallService.this.timeCounter;
            int days = (millis / 1000) / 86400;
            int totalSeconds = millis / 1000;
            int daySeconds = days * 86400;
            int hours = (totalSeconds - daySeconds) / 3600;
            int remainingSeconds = ((millis / 1000) - daySeconds) - (hours * 3600);
            sb.append(String.format(Locale.getDefault(), "%02d", hours));
            sb.append(":");
            sb.append(String.format(Locale.getDefault(), "%02d", remainingSeconds / 60));
            sb.append(":");
            // The seconds are taken straight from the total modulo 60, which equals
            // remainingSeconds modulo 60.
            sb.append(String.format(Locale.getDefault(), "%02d", (OnGoingCallService.this.timeCounter / 1000) % 60));
            return sb.toString();
        }

        private void updateNotification(String elapsed) {
            NotificationHelper notificationHelper = new NotificationHelper(OnGoingCallService.this.getApplicationContext());
            // The first tick builds the notification at low priority. Later ticks edit the
            // existing builder, with the title showing the name, or the number when the name is
            // empty.
            if (OnGoingCallService.this.notificationBuilder == null) {
                OnGoingCallService onGoingCallService = OnGoingCallService.this;
                onGoingCallService.notificationBuilder = notificationHelper.createOngoingCallNotification(this.number, this.name, elapsed, NotificationCompat.PRIORITY_LOW);
            } else {
                OnGoingCallService.this.notificationBuilder.setContentTitle(this.name.isEmpty() ? this.number : this.name);
                OnGoingCallService.this.notificationBuilder.setContentText(String.format(OnGoingCallService.this.getString(R.string.ongoing_call), elapsed));
            }
            OnGoingCallService service = OnGoingCallService.this;
            // Calling startForeground again with the same id 333 replaces the shown notification,
            // and that is how the time text is refreshed.
            service.startForeground(333, service.notificationBuilder.build());
        }

        public void run() {
            // The counter advances before formatting, so the first tick shows 00:00:01.
            OnGoingCallService.this.timeCounter += 1000;
            String formatElapsed = formatElapsed();

            Intent i = new Intent("action_time_update");
            i.putExtra("key_time_count", formatElapsed);
            OnGoingCallService.this.sendBroadcast(i);

            updateNotification(formatElapsed);
        }
    }
}
