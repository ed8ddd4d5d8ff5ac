/*
 * Callback that receives a single changed position index.
 */
package com.solnevel.ios13.e;

public interface OnPositionListener {
    void onPositionChanged(int position);
}
