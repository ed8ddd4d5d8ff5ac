/*
 * Telecom in-call service that tracks one call, drives the app's call screens and counts talk
 * time. onCallAdded stores the call in CallManager, starts the incoming or outgoing flow and
 * registers callReceiver for the app's answer broadcast; lastState is this service's own record of
 * the call state. Either the first answer broadcast, or an outgoing call reaching dialing after
 * connecting, schedules CallTimeTask, which broadcasts a time update every second. onCallRemoved
 * cancels the timer, unregisters the receiver and clears notifications; for a call still ringing,
 * it posts a missed-call notification and the end-call screen one second later.
 */
package com.solnevel.ios13.ui.incall;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.InCallService;

import androidx.core.content.ContextCompat;

import com.solnevel.ios13.f.CallLogReader;
import com.solnevel.ios13.f.CallRecord;
import com.solnevel.ios13.util.CallHelper;
import com.solnevel.ios13.util.DebugLogger;
import com.solnevel.ios13.util.NotificationHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class MyInCallService extends InCallService {

    private final String tag = "MyInCallService";

    /**
     * Milliseconds of counted call time. Zero means counting has not started, and both the
     * receiver and onCanAddCallChanged check this before scheduling. It is volatile because the
     * Timer thread writes it and the main thread reads it.
     */
    private volatile long startTime;
    /**
     * A Timer runs its tasks on its own background thread; onCallRemoved cancels both timer and
     * timeTask and sets them to null.
     */
    private Timer timer = new Timer();
    private CallTimeTask timeTask = new CallTimeTask();

    /**
     * This service's record of the call state: set when a call is added or removed, and forced to
     * active when the answer broadcast arrives.
     */
    private int lastState;

    private boolean receiverRegistered;

    private final String formatTimeText() {
        return "";
    }

    private String getSubtitle() {
        return "";
    }

    /**
     * Each tick runs on the Timer thread, advances startTime by 1000 ms and broadcasts the
     * subtitle as an action_time_update intent.
     */
    public final class CallTimeTask extends TimerTask {
        CallTimeTask() {
        }

        public void run() {
            startTime += 1000;
            String subtitle = getSubtitle();
            DebugLogger.INSTANCE.log(tag, "countTime - " + subtitle + " : " + formatTimeText());
            Intent i = new Intent("action_time_update");
            i.putExtra("key_time_count", subtitle);
            MyInCallService.this.sendBroadcast(i);
            CallManager.INSTANCE.getCall();
        }
    }

    /**
     * The flag keeps whichever of onCallRemoved and onDestroy runs second from unregistering
     * again; any exception from unregisterReceiver is swallowed.
     */
    private final void unregisterCallReceiver() {
        try {
            if (this.receiverRegistered) {
                unregisterReceiver(this.callReceiver);
                receiverRegistered = false;
            }
        } catch (Exception ignored) {
        }
    }

    public IBinder onBind(Intent intent) {
        DebugLogger.INSTANCE.log(tag, "onBind - " + getSubtitle());
        return super.onBind(intent);
    }

    public void onCallAdded(Call call) {
        DebugLogger.INSTANCE.log(tag, "onCallAdded - " + getSubtitle() + ' ' + call.getState() + " : " + formatTimeText());
        lastState = call.getState();
        CallManager.INSTANCE.setCall(call);
        if (call.getState() == Call.STATE_RINGING) {
            CallHelper.showIncomingCall(this.getApplicationContext(), call);
        } else if (call.getState() == Call.STATE_CONNECTING) {
            CallHelper.startOutgoingCallService(this.getApplicationContext(), call);
        }
        // Not exported, so other apps cannot deliver this action to the receiver; the flag records
        // the registration for unregisterCallReceiver.
        IntentFilter intentFilter = new IntentFilter("action_on_call_answer");
        ContextCompat.registerReceiver(this, this.callReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
    }

    public void onCallRemoved(Call call) {
        DebugLogger.INSTANCE.log(tag, "onCallRemoved - " + getSubtitle() + " : " + formatTimeText());
        // Clearing CallManager also detaches its state callback from the removed call.
        CallManager.INSTANCE.setCall(null);
        unregisterCallReceiver();
        // Resetting to zero makes the zero checks in the receiver and onCanAddCallChanged pass
        // again.
        startTime = 0;
        TimerTask currentTask = this.timeTask;
        if (currentTask != null) {
            currentTask.cancel();
        }
        Timer currentTimer = this.timer;
        if (currentTimer != null) {
            currentTimer.cancel();
        }
        this.timeTask = null;
        this.timer = null;
        NotificationHelper.cancelAll(this.getApplicationContext());
        // A call that was still ringing when removed was missed.
        if (this.lastState == Call.STATE_RINGING) {
            Intent intent = new Intent();
            // The handle is copied into an intent now, because the delayed task runs after the
            // call is gone; for a tel: handle such as tel:12345, the scheme-specific part 12345 is
            // the number given to the end-call screen.
            final Intent handleIntent = intent.setData(call.getDetails().getHandle());
            // Runs one second later on the looper of the thread that created the Handler.
            new Handler().postDelayed(new Runnable() {
                public final void run() {
                    Context applicationContext = MyInCallService.this.getApplicationContext();
                    ContentResolver contentResolver = applicationContext.getContentResolver();
                    ArrayList<CallRecord> newMissedCalls = new CallLogReader(contentResolver).getNewMissedCalls();
                    CallHelper.showMissedCallNotification(MyInCallService.this.getApplicationContext(), newMissedCalls);
                    Context context = MyInCallService.this.getApplicationContext();
                    Uri data = handleIntent.getData();
                    CallHelper.showEndCall(context, data != null ? data.getSchemeSpecificPart() : null);
                }
            }, 1000);
        }
        // Records the removed call's final state; the next onCallAdded overwrites it.
        this.lastState = call.getState();
    }

    public void onCanAddCallChanged(boolean canAddCall) {
        Call call = CallManager.INSTANCE.getCall();
        DebugLogger.INSTANCE.log(tag, "onCanAddCallChanged - " + getSubtitle() + ' ' + (call != null ? call.getState() : null) + ' ' + this.lastState + " : " + formatTimeText());
        super.onCanAddCallChanged(canAddCall);
        if (canAddCall) {
            Call currentCall = CallManager.INSTANCE.getCall();
            // Starts counting for an outgoing call once it reaches dialing after this service saw
            // it connecting, and only if counting has not begun; the first tick comes one second
            // later.
            if (currentCall != null && currentCall.getState() == Call.STATE_DIALING && this.lastState == Call.STATE_CONNECTING && this.startTime == 0) {
                Timer currentTimer = this.timer;
                if (currentTimer != null) {
                    // A TimerTask can be scheduled only once; Timer.schedule throws
                    // IllegalStateException for a task that is already scheduled or cancelled.
                    currentTimer.schedule(this.timeTask, 1000, 1000);
                }
            }
            NotificationHelper.cancelAll(this.getApplicationContext());
        }
    }

    public void onCreate() {
        super.onCreate();
        DebugLogger.INSTANCE.log(tag, "onCreate - " + getSubtitle());
    }

    public void onDestroy() {
        super.onDestroy();
        DebugLogger.INSTANCE.log(tag, "onDestroy - " + getSubtitle());
        NotificationHelper.cancelAll(this.getApplicationContext());
        unregisterCallReceiver();
    }

    public void onRebind(Intent intent) {
        super.onRebind(intent);
        DebugLogger.INSTANCE.log(tag, "onRebind - " + getSubtitle());
    }

    public boolean onUnbind(Intent intent) {
        DebugLogger.INSTANCE.log(tag, "onUnbind - " + getSubtitle());
        return super.onUnbind(intent);
    }

    // Starts counting call time once the call has been answered.
    private BroadcastReceiver callReceiver = new BroadcastReceiver(){

        // Acts only while startTime is zero. Unlike the outgoing path, it schedules at a fixed
        // rate with no delay, so the first tick fires at once and delayed ticks catch up. It then
        // opens the outgoing-call screen with the broadcast's name and number, using empty strings
        // when they are missing, and marks lastState active so a later removal is not handled as
        // missed.
        public void onReceive(Context context, Intent intent) {

            if (startTime == 0) {
                Timer currentTimer = MyInCallService.this.timer;
                if (currentTimer != null) {
                    currentTimer.scheduleAtFixedRate(timeTask, 0, 1000);
                }
                String number = intent.getStringExtra("number");
                if (number == null) {
                    number = "";
                }
                String name = intent.getStringExtra("name");
                if (name == null) {
                    name = "";
                }
                CallHelper.showOutgoingCall(getApplicationContext(), name, number);
                NotificationHelper.cancelAll(getApplicationContext());
                lastState = Call.STATE_ACTIVE;
            }
        }
    };

}
