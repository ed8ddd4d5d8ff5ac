/*
 * Callback with no arguments or return value that signals a refresh.
 */
package com.solnevel.ios13.e;

public interface OnRefreshListener {
    void onRefresh();
}
