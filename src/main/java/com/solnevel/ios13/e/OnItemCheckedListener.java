/*
 * Callback that reports a list position and its checked state.
 */
package com.solnevel.ios13.e;

public interface OnItemCheckedListener {
    void onItemChecked(int position, boolean checked);
}
