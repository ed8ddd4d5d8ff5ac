package com.solnevel.ios13.ui.incall

// Passes only the call state that shows the calling label.
internal object RingingPredicate : e.a.j.g<Int> {
    /**
     * Exact match on 1; every other value is filtered out.
     */
    public override fun a(v: Int): Boolean {
        return v == 1
    }
}
