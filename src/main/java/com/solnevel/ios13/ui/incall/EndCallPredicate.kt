package com.solnevel.ios13.ui.incall

// Passes only the call state that ends the screen.
internal object EndCallPredicate : e.a.j.g<Int> {
    /**
     * Exact match on 7; every other value is filtered out.
     */
    public override fun a(v: Int): Boolean {
        return v == 7
    }
}
