/*
 * Decides whether to show a rating prompt from three values kept in one SharedPreferences file: a
 * first-launch time saved when the object is built, a launch counter raised by
 * incrementLaunchCount, and a show flag cleared by disable. shouldShow is true only when enough
 * days have passed, the launch count is on the schedule and the flag is still set.
 */
package com.solnevel.ios13.d;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppRater {
    private static final String PREFS_NAME = "com.kila.apprater_dialog.lars.prefs";
    private static final String APP_DAYS = ".lars.days";
    private static final String APP_LAUNCHES = ".lars.launches";
    private static final String APP_SHOW = ".lars.show";

    private final Context context;

    public AppRater(Context context) {
        this.context = context;
        // Only the first construction ever stores a time and later ones leave it, so the day count
        // runs from first launch.
        saveFirstLaunchIfNeeded();
    }

    private boolean hasDaysPassed(int d) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        long l = prefs.getLong("com.kila.apprater_dialog" + APP_DAYS, -1L);
        // -1 means no start time was saved. The 24L makes the product long, so large day counts
        // don't overflow int. Example: d = 3 needs 259,200,000 ms since the stored time.
        if (l != -1 && System.currentTimeMillis() >= l + (d * 24L * 60 * 60 * 1000)) {
            return true;
        }
        return false;
    }

    private boolean hasLaunchesMatched(int launchesUntilPrompt, int x) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        long l = prefs.getLong("com.kila.apprater_dialog" + APP_LAUNCHES, 0);
        // Example: launchesUntilPrompt 5 and x 3 match at 5, 8 and 11 launches. An x of 0 throws
        // ArithmeticException from the modulo.
        return (l >= launchesUntilPrompt && (l - launchesUntilPrompt) % x == 0);
    }

    private void saveFirstLaunchIfNeeded() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        long l = prefs.getLong("com.kila.apprater_dialog" + APP_DAYS, -1);
        if (l == -1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("com.kila.apprater_dialog" + APP_DAYS, System.currentTimeMillis());
            editor.apply();
        }
    }

    private boolean isShowEnabled() {
        // Defaults to true until disable stores false.
        return context.getSharedPreferences(PREFS_NAME, 0).getBoolean("com.kila.apprater_dialog" + APP_SHOW, true);
    }

    public void disable() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        prefs.edit().putBoolean("com.kila.apprater_dialog" + APP_SHOW, false).apply();
    }

    public boolean shouldShow(int numberOfDays, int launchesUntilPrompt, int nInNLaunch) {
        return hasDaysPassed(numberOfDays) && hasLaunchesMatched(launchesUntilPrompt, nInNLaunch) && isShowEnabled();
    }


    public void incrementLaunchCount() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        long l = prefs.getLong("com.kila.apprater_dialog" + APP_LAUNCHES, 0);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putLong("com.kila.apprater_dialog" + APP_LAUNCHES, l + 1);
        editor.apply();
    }
}
