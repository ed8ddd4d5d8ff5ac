/*
 * Supplies one shared AdCallback instance whose onComplete does nothing, for callers that need no
 * completion action.
 */
package com.solnevel.ios13;

import com.contact.utilAdsLock.AdCallback;

final class EmptyAdCallback implements AdCallback {
    public static final EmptyAdCallback INSTANCE = new EmptyAdCallback();

    @Override
    public final void onComplete() {
    }
}
