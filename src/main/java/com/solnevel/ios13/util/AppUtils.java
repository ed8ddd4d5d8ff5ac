/*
 * Provides stateless static helpers that each hand one job to the platform: starting an activity
 * from an intent, reading the storage state, querying running services, or listing the recordings
 * folder. getRecordings is the only one with logic of its own: it lists the folder, sorts by
 * modification time and filters by name.
 */
package com.solnevel.ios13.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;

import com.contact.utilAdsLock.AdCallback;
import com.solnevel.ios13.f.LookupKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import ads.manager.AdsManager;

/**
 * Static helpers shared by the screens: the text typeface, the store page, messaging, mail,
 * sharing, the ad step, and the recorded calls.
 */
public class AppUtils {

    /**
     * Recordings live in the folder "recordings" of the app's external files directory, one audio
     * file per call, named "<number>_<yyyy>-<MM>-<dd>_<H>-<mm>.<ext>".
     */
    private static final String RECORDINGS_FOLDER = "recordings";
    /**
     * (?i) comes after the date part, so only the extension ignores case: .MP3 and .mp3 both
     * match, while the leading part may be anything without an underscore but must not be empty.
     */
    private static final String RECORDING_NAME = "[^_]+_\\d{4}-\\d{1,2}-\\d{1,2}_\\d{1,2}-\\d{1,2}\\.(?i)(mp3|m4a|aac|amr|3gp|wav|ogg)";

    /**
     * No font file ships with the app, so all its text uses the platform sans-serif.
     */
    public static Typeface getTypeface(Context context) {
        // The same shared Typeface object comes back on every call.
        return Typeface.SANS_SERIF;
    }

    public static void rateApp(Context context) {
        // Uses the running app's own package name, so the page opened is always this app's.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        context.startActivity(intent);
    }

    public static void sendSms(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        context.startActivity(intent);
    }

    public static void sendEmail(Context context, String address, String chooserTitle) {
        // Uri.fromParts encodes the address as the scheme-specific part instead of parsing it from
        // a string.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        // Wrapped in a chooser, so the user picks the mail app each time even if a default is set.
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static void share(Context context, String text, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is always shown, even when only one app can take plain text.
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Shows an interstitial, then calls the callback's onComplete.
     */
    public static void showAd(Activity activity, AdCallback callback) {
        AdsManager.getInstance().showInterstitial(activity, callback);
    }

    public static boolean isStorageAvailable() {
        // Only the fully mounted read-write state counts; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * One LookupKey per recording, newest first: the key is the file name without its extension,
     * the label the file's path. Files not named like a recording are left out. Empty when the
     * folder does not exist.
     */
    public static ArrayList<LookupKey> getRecordings(Context context) {
        ArrayList<LookupKey> recordings = new ArrayList<>();
        // listFiles gives null when the folder is missing or is not a directory, and the next
        // check turns that into an empty list.
        File[] files = new File(context.getExternalFilesDir(null), RECORDINGS_FOLDER).listFiles();
        if (files == null)
            return recordings;
        // Newest first, because b is compared with a; sorting happens before filtering.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            // Directories and files not named like a recording are skipped; a name like "x.mp3"
            // fails the pattern.
            if (file.isFile() && name.matches(RECORDING_NAME)) {
                // The key is the name up to its last dot, keeping its dashes and underscores; the
                // third value is the same modification time used for sorting.
                recordings.add(new LookupKey(name.substring(0, name.lastIndexOf('.')), file.getAbsolutePath(), file.lastModified()));
            }
        }
        return recordings;
    }

    /**
     * Whether a service of this app with that class is running.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the match is on the class name alone.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
