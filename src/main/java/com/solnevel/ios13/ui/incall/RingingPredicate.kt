package com.solnevel.ios13.ui.incall

// Passes only the call state that shows the calling label.
internal object RingingPredicate : io.reactivex.functions.Predicate<Int> {
    /**
     * Exact match on 1; every other value is filtered out.
     */
    public override fun test(v: Int): Boolean {
        return v == 1
    }
}
