/*
 * Wraps the keyguard service in static state. init stores the KeyguardManager and a KeyguardLock
 * made from it. setKeyguardEnabled needs that lock, so init must run before the keyguard can be
 * disabled or re-enabled. isKeyguardLocked asks the service directly and works without init.
 */
package com.solnevel.ios13.util;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;

public class KeyguardHelper {
    private static KeyguardManager keyguardManager;
    private static KeyguardLock keyguardLock;

    public static void init(Context context) {
        if (keyguardManager != null) {
            keyguardManager = null;
        }
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The lock is set whenever the manager is, which lets the disable branch below check only
        // the manager.
        if (keyguardManager != null) {
            if (KeyguardHelper.keyguardLock != null) {
                KeyguardHelper.keyguardLock = null;
            }
            KeyguardHelper.keyguardLock = KeyguardHelper.keyguardManager.newKeyguardLock("IN");
        }
    }

    public static void setKeyguardEnabled(boolean enable) {
        if (enable) {
            KeyguardLock keyguardLock = KeyguardHelper.keyguardLock;
            if (keyguardLock != null) {
                keyguardLock.reenableKeyguard();
            }
        } else if (KeyguardHelper.keyguardManager != null) {
            KeyguardHelper.keyguardLock.disableKeyguard();
        }
    }

    public static boolean isKeyguardLocked(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }
}
