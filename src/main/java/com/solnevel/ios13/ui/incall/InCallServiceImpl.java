/*
 * Telecom in-call service that routes call events to the app's foreground services. onCallAdded
 * stores the call in CallManager and starts the incoming or the outgoing flow, depending on
 * whether the call is ringing or connecting. onCanAddCallChanged switches an outgoing call from
 * the outgoing notification service to the ongoing one. onCallRemoved stops all three services and
 * clears notifications; if the call was last ringing, it reports a missed call and opens the
 * end-call screen after a delay. The lifecycle callbacks only log.
 */
package com.solnevel.ios13.ui.incall;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.InCallService;

import com.solnevel.ios13.util.CallHelper;
import com.solnevel.ios13.util.DebugLogger;
import com.solnevel.ios13.util.NotificationHelper;

public final class InCallServiceImpl extends InCallService {

    private final String tag = "InCallServiceImpl";

    private final String getDuration() {
        return "00:00";
    }

    public IBinder onBind(Intent intent) {
        DebugLogger.INSTANCE.log(tag, "onBind - " + getDuration());
        return super.onBind(intent);
    }

    public void onCallAdded(Call call) {
        DebugLogger.INSTANCE.log(tag, "onCallAdded - " + getDuration() + ' ' + call.getState());
        CallManager.INSTANCE.setCall(call);
        // Calls in any other state, such as dialing or active, start no service here.
        if (call.getState() == Call.STATE_RINGING) {

            CallHelper.showIncomingCall(this.getApplicationContext(), call);
        } else if (call.getState() == Call.STATE_CONNECTING) {
            CallHelper.startOutgoingCallService(this.getApplicationContext(), call);
        }
    }

    public void onCallRemoved(Call call) {
        OutGoingCallService.stopOutgoingCall(this.getApplicationContext());
        IncomingCallService.stopIncomingCall(this.getApplicationContext());
        OnGoingCallService.stopOngoingCall(this.getApplicationContext());
        NotificationHelper.cancelAll(this.getApplicationContext());
        DebugLogger.INSTANCE.log(tag, "onCallRemoved - " + getDuration() + ' ' + call.getState());
        // CallManager's state holds the value from before the last change, so a call that went
        // straight from ringing to disconnected reads as ringing here and is handled as missed.
        if (CallManager.INSTANCE.getState() == Call.STATE_RINGING) {
            // The number is read now, while the removed call is still at hand, and captured for
            // the delayed task.
            final String callNumber = CallHelper.getCallNumber(call);
            // new Handler() binds to the looper of the calling thread, so the missed-call scan and
            // the end-call screen run there one second later.
            new Handler().postDelayed(new Runnable() {
                public final void run() {
                    MissedCallService.start(InCallServiceImpl.this.getApplicationContext());
                    CallHelper.showEndCall(InCallServiceImpl.this.getApplicationContext(), callNumber);
                }
            }, 1000);
        }
    }

    public void onCanAddCallChanged(boolean canAddCall) {
        Call call = CallManager.INSTANCE.getCall();
        DebugLogger.INSTANCE.log(tag, "onCanAddCallChanged - " + getDuration() + ' ' + (call != null ? call.getState() : null) + ' ' + CallManager.INSTANCE.getState());
        super.onCanAddCallChanged(canAddCall);
        if (canAddCall) {
            Call currentCall = CallManager.INSTANCE.getCall();
            // Acts only when the current call is dialing and its previous state, as CallManager
            // records it, was connecting.
            if (currentCall != null && currentCall.getState() == Call.STATE_DIALING) {
                int state = CallManager.INSTANCE.getState();
                if (state == Call.STATE_CONNECTING) {
                    String callNumber = CallHelper.getCallNumber(CallManager.INSTANCE.getCall());
                    // The contact name is looked up so the ongoing notification can show it along
                    // with the number.
                    String lookupContactName = CallHelper.lookupContactName(getContentResolver(), callNumber);
                    OutGoingCallService.stopOutgoingCall(getApplicationContext());
                    OnGoingCallService.startOngoingCall(getApplicationContext(), callNumber, lookupContactName);
                }
            }
        }
    }

    public void onCreate() {
        super.onCreate();
        DebugLogger.INSTANCE.log(tag, "onCreate - " + getDuration());
    }

    public void onDestroy() {
        super.onDestroy();
        DebugLogger.INSTANCE.log(tag, "onDestroy - " + getDuration());
    }


    public void onRebind(Intent intent) {
        super.onRebind(intent);
        DebugLogger.INSTANCE.log(tag, "onRebind - " + getDuration());
    }

    public boolean onUnbind(Intent intent) {
        DebugLogger.INSTANCE.log(tag, "onUnbind - " + getDuration());
        return super.onUnbind(intent);
    }
}
