package com.solnevel.ios13.ui.incall

import android.telecom.Call

// Passes only the call state that ends the screen.
internal object EndCallPredicate : io.reactivex.functions.Predicate<Int> {
    /**
     * Exact match on Call.STATE_DISCONNECTED; every other value is filtered out.
     */
    public override fun test(v: Int): Boolean {
        return v == Call.STATE_DISCONNECTED
    }
}
