package com.solnevel.ios13.ui.incall

// Passes only the call state that ends the screen.
internal object EndCallPredicate : io.reactivex.functions.Predicate<Int> {
    /**
     * Exact match on 7; every other value is filtered out.
     */
    public override fun test(v: Int): Boolean {
        return v == 7
    }
}
