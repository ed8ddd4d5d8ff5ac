package com.solnevel.ios13.ui.incall;

import android.telecom.Call;

import com.solnevel.ios13.util.DebugLogger;

import io.reactivex.subjects.BehaviorSubject;

/**
 * Process-wide holder for the one current call. All state is static, so each new call replaces the
 * previous one.
 */
public final class CallManager {
    public static final CallManager INSTANCE = new CallManager();
    private static final BehaviorSubject<Integer> stateSubject;
    private static final Call.Callback callback;
    private static Call call;
    private static int state;

    static {
        BehaviorSubject<Integer> subject = BehaviorSubject.create();
        stateSubject = subject;
        callback = new Call.Callback() {
            public void onStateChanged(Call call, int state) {
                // Stores the subject's previous value before emitting the new one. getState()
                // therefore returns the state before the latest change, not the current one.
                Integer num = INSTANCE.getStateSubject().getValue();
                if (num != null) {
                    INSTANCE.setState(num.intValue());
                }
                StringBuilder sb = new StringBuilder();
                sb.append("last state: ");
                sb.append(INSTANCE.getState());
                sb.append(" - new state: ");
                sb.append(state);
                DebugLogger.INSTANCE.log("JohnDoe", sb.toString());
                INSTANCE.getStateSubject().onNext(Integer.valueOf(state));
            }
        };
    }

    private CallManager() {
    }

    public final void setState(int newState) {
        state = newState;
    }

    public final void setCall(Call newCall) {
        Call current = call;
        // Unregisters the old call first, so only one call ever feeds the shared callback.
        if (current != null) {
            current.unregisterCallback(callback);
        }
        if (newCall != null) {
            newCall.registerCallback(callback);
            // Seeds the subject with the new call's current state, so the next change records it
            // as the previous state. Passing null leaves the subject's last value in place.
            stateSubject.onNext(Integer.valueOf(newCall.getState()));
        }
        call = newCall;
    }

    public final Call getCall() {
        return call;
    }

    public final int getState() {
        return state;
    }

    public final BehaviorSubject<Integer> getStateSubject() {
        return stateSubject;
    }

    public final void answerCall() {
        Call current = call;
        if (current != null) {
            // 0 is VideoProfile.STATE_AUDIO_ONLY, so the call is answered audio-only. Does nothing
            // when there is no call.
            current.answer(0);
        }
    }

    public final void disconnectCall() {
        Call current = call;
        if (current != null) {
            current.disconnect();
        }
    }

}
