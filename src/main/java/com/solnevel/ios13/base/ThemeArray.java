/*
 * Holds a one-element array of theme style resource ids.
 */
package com.solnevel.ios13.base;

import com.solnevel.ios13.R;

/**
 * The app's theme styles; MainActivity applies the first.
 */
public class ThemeArray {
    public static final int[] THEMES = {R.style.AppTheme};
}
