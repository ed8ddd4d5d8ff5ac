/*
 * Gives activities a one-call check of a runtime permission, answered by ContextCompat without
 * asking the user.
 */
package com.solnevel.ios13.base;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Base of the app's activities that ask for runtime permissions.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Whether the permission is granted to the app.
     */
    public boolean hasPermission(String permission) {
        // True only for PERMISSION_GRANTED; a denied or unknown permission gives false.
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
