/*
 * Its single method carries no result.
 */
package com.contact.utilAdsLock;

/**
 * Stand-in for the ad SDK's completion callback: one callback for every ad wait in the app.
 */
public interface AdCallback {
    void onComplete();
}
