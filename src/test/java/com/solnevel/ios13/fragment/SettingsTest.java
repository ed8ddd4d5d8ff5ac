/*
 * Drives the main activity to its settings tab and checks that each settings row either replaces
 * the fragment in the tab frame or starts an outside view intent. openSettings builds the
 * activity, and click performs a click and reads back the frame's top fragment. Both idle the main
 * looper, so queued fragment transactions have run before anything is asserted.
 */
package com.solnevel.ios13.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the app and checks its settings tab. */
    static MainActivity openSettings() {
        // The shared test host is set up and the call-log and contacts permissions are granted
        // before the activity is built, so the activity starts with them already in place.
        TestHost.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CALL_LOG",
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.rbSetting).performClick();
        // The tab click queues a fragment transaction; idling the main looper commits it, so the
        // settings fragment is in the frame when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks the view and returns the fragment now on top of the tab frame. */
    static Fragment click(MainActivity activity, View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /** Lays the list out and returns its row at pos. */
    static View row(ListView list, int pos) {
        // A ListView only creates child views during layout, so it is measured and laid out at a
        // fixed 1000 by 4000 size. getChildAt then indexes the visible children and gives null for
        // a position past them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.getChildAt(pos);
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        MainActivity activity = openSettings();
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertEquals(SettingFragment.class, settings.getClass());
        // The settings fragment's view is kept and reused for every click, even after other
        // fragments replace it in the frame.
        View view = settings.requireView();
        assertEquals(RecorderFragment.class, click(activity, view.findViewById(R.id.rlAudioList)).getClass());
        assertEquals(BlockFragment.class, click(activity, view.findViewById(R.id.rlBlock)).getClass());
        assertEquals(DuplicateContactsFragment.class, click(activity, view.findViewById(R.id.rlDuplicate)).getClass());

        // Rating leaves the app, so instead of a fragment the test reads the next activity intent
        // the application recorded.
        view.findViewById(R.id.rlRate).performClick();
        Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.solnevel.ios13", rate.getDataString());
    }
}
