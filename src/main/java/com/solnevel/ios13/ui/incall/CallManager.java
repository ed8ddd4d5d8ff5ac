/*
 * Holds the single telecom Call that the in-call services work on, and publishes its state changes
 * to subscribers. setCall moves the shared callback from the old call to the new one and pushes
 * the new call's current state into the subject; after that, the callback pushes every state
 * change. The int state field lags the subject by one step: it holds the value the subject had
 * just before the latest change, and the services read it to learn what a call was doing before it
 * changed.
 */
package com.solnevel.ios13.ui.incall;

import android.telecom.Call;
import android.telecom.VideoProfile;

import com.solnevel.ios13.util.DebugLogger;

import io.reactivex.subjects.BehaviorSubject;

public final class CallManager {
    public static final CallManager INSTANCE = new CallManager();
    /**
     * Replays its latest value to each new subscriber; it stays empty until the first non-null
     * call is set.
     */
    private static final BehaviorSubject<Integer> stateSubject;
    private static final Call.Callback callback;
    private static Call call;
    private static int state;

    static {
        stateSubject = BehaviorSubject.create();
        callback = new Call.Callback() {
            public void onStateChanged(Call call, int state) {
                // Saves the value about to be replaced before emitting, so getState reports the
                // prior state; for example, a ringing call that becomes active leaves state at
                // STATE_RINGING while the subject emits STATE_ACTIVE.
                Integer previous = INSTANCE.getStateSubject().getValue();
                if (previous != null) {
                    INSTANCE.setState(previous);
                }
                DebugLogger.INSTANCE.log("JohnDoe", "last state: " + INSTANCE.getState() + " - new state: " + state);
                INSTANCE.getStateSubject().onNext(state);
            }
        };
    }

    private CallManager() {
    }

    public final void setState(int newState) {
        state = newState;
    }

    /**
     * The old call is unregistered first, so the one shared callback never listens to two calls;
     * passing null only detaches the old call and clears the field, and emits nothing.
     */
    public final void setCall(Call newCall) {
        Call current = call;
        if (current != null) {
            current.unregisterCallback(callback);
        }
        if (newCall != null) {
            newCall.registerCallback(callback);
            // Emitting the current state here does not update the state field; only the callback
            // does that.
            stateSubject.onNext(newCall.getState());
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
            // The call is answered audio-only. Does nothing when there is no call.
            current.answer(VideoProfile.STATE_AUDIO_ONLY);
        }
    }

    public final void disconnectCall() {
        Call current = call;
        if (current != null) {
            current.disconnect();
        }
    }

}
