package com.solnevel.ios13.ui.incall

import android.telecom.Call

// Passes only the call state that shows the calling label.
internal object RingingPredicate : io.reactivex.functions.Predicate<Int> {
    /**
     * Exact match on Call.STATE_DIALING; every other value is filtered out.
     */
    public override fun test(v: Int): Boolean {
        return v == Call.STATE_DIALING
    }
}
