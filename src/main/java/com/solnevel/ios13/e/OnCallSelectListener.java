/*
 * Callback that takes one CallRecord when a call is selected.
 */
package com.solnevel.ios13.e;

import com.solnevel.ios13.f.CallRecord;

public interface OnCallSelectListener {
    void onCallSelected(CallRecord record);
}
