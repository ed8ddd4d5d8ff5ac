/*
 * Gathers settings through setters; showIfNeeded then asks AppRater and builds the dialog on the
 * spot. The setters only store values, so they must run before showIfNeeded to take effect.
 * initialize counts the launch that AppRater later weighs. The positive handler reads the bar's
 * rating at click time and compares it with threshold.
 */
package com.solnevel.ios13.d;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.solnevel.ios13.util.AppUtils;

/**
 * The rate prompt: a dialog with a star bar, a message and two buttons, shown when AppRater says
 * so. The positive button sends ratings at or above the threshold to the store page and, either
 * way, turns the prompt off for good.
 */
public final class RateDialog {
    private final Context context;
    private final AppRater appRater;
    /**
     * If it is never set it stays 0, and then every rating, even zero stars, opens the store page.
     */
    private int threshold;
    private int installDays;
    private int launchTimes;
    private DialogInterface.OnClickListener positiveCallback;
    private DialogInterface.OnCancelListener cancelCallback;
    private String negativeText;
    private DialogInterface.OnClickListener negativeListener;
    private String positiveText;
    private String message;

    /**
     * @param packageName the app being rated; AppUtils.rateApp opens the store page of the
     *                    context's package, which is the same one
     */
    public RateDialog(Context context, String packageName) {
        this.context = context;
        this.appRater = new AppRater(context);
    }

    /**
     * Counts one launch; call once per launch.
     */
    public void initialize() {
        appRater.incrementLaunchCount();
    }

    /**
     * Ratings with at least this many stars open the store page.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Days since the first launch before the prompt may show.
     */
    public void setInstallDays(int installDays) {
        this.installDays = installDays;
    }

    /**
     * Launches before the prompt may show; from then on it may show at every launch.
     */
    public void setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
    }

    /**
     * @param positiveCallback runs after the positive button has been handled; may be null
     * @param cancelCallback   runs when the dialog is canceled (back or outside touch); may be null
     */
    public void setCallbacks(DialogInterface.OnClickListener positiveCallback, DialogInterface.OnCancelListener cancelCallback) {
        this.positiveCallback = positiveCallback;
        this.cancelCallback = cancelCallback;
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
    }

    public void setPositiveButtonText(String text) {
        this.positiveText = text;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Shows the dialog when AppRater says so.
     *
     * @return whether the dialog was shown
     */
    public boolean showIfNeeded() {
        // Returns before any view is built when AppRater declines, so nothing is shown and false
        // comes back.
        if (!appRater.shouldShow(installDays, launchTimes, 1))
            return false;
        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        // A step of 1 keeps ratings whole, so the comparison with the integer threshold is exact;
        // for example, 3 stars against a threshold of 4 fails.
        ratingBar.setStepSize(1);
        // A wrap_content width keeps the bar at five stars.
        LinearLayout layout = new LinearLayout(context);
        // Centers the bar across the dialog's width.
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The negative button gets the caller's listener as given and cancel runs only
        // cancelCallback; neither of them calls appRater.disable.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setView(layout)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rating is a float compared with an int threshold: 4.0 >= 4 opens the
                        // store page, 3.0 does not.
                        if (ratingBar.getRating() >= threshold)
                            AppUtils.rateApp(context);
                        // Runs before the caller's callback, so the prompt is already off when
                        // that callback runs.
                        appRater.disable();
                        if (positiveCallback != null)
                            positiveCallback.onClick(dialog, which);
                    }
                })
                .setNegativeButton(negativeText, negativeListener)
                .setOnCancelListener(cancelCallback)
                .show();
        // True as soon as show() has been called, not once the user picks a button.
        return true;
    }
}
