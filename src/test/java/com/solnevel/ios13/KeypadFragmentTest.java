/*
 * Opens MainActivity with the stored tab index set to 3 so the keypad shows, then clicks its
 * buttons and reads the number label. openKeypad must run first in each test, since press, shown
 * and assertButtons all read the activity it sets.
 */
package com.solnevel.ios13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solnevel.ios13.ui.activity.AddContactActivity;
import com.solnevel.ios13.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeypadFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    private MainActivity openKeypad() {
        TestHost.register();
        PreferenceStore.Companion.create(app).setIndexTask(3);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so work posted during setup has run before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void press(int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.tvNumber)).getText().toString();
    }

    private void assertButtons(int visibility) {
        assertEquals(visibility, activity.findViewById(R.id.btnAdd).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.btnDelete).getVisibility());
    }

    @Test
    public void keysBuildTheNumberAndCallDialsIt() {
        openKeypad();
        // The number starts empty on a fresh keypad.
        assertEquals("", shown());
        // With an empty number, add and delete are INVISIBLE, so they keep their layout space.
        assertButtons(View.INVISIBLE);
        press(R.id.btnNum5, R.id.btnNum0, R.id.btn_num9, R.id.btn_star, R.id.btnSharp);
        assertEquals("509*#", shown());
        assertButtons(View.VISIBLE);
        activity.findViewById(R.id.btnDelete).performClick();
        // Delete drops only the last character.
        assertEquals("509*", shown());
        activity.findViewById(R.id.ivCall).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent carries the digits as typed, star included, after tel:.
        assertEquals("tel:509*", call.getDataString());

        activity.findViewById(R.id.btnAdd).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), add.getComponent().getClassName());
        // Add passes the current number, without the deleted "#", in the "number" extra.
        assertEquals("509*", add.getStringExtra("number"));
    }

    @Test
    public void longNumbersShowTheLastFifteenAndLongPressClears() {
        openKeypad();
        int[] keys = {R.id.btnNum1, R.id.btnNum2, R.id.btnNum3, R.id.btnNum4, R.id.btnNum5, R.id.btnNum6,
                R.id.btnNum7, R.id.btnNum8};
        press(keys);
        press(keys);
        // Sixteen digits show as "..." plus the last 15, so 1234567812345678 loses its leading 1.
        assertEquals("...234567812345678", shown());
        activity.findViewById(R.id.btnAdd).performClick();
        // The extra holds all 16 digits, not the shortened label.
        assertEquals("1234567812345678", shadowOf(app).getNextStartedActivity().getStringExtra("number"));
        activity.findViewById(R.id.btnDelete).performClick();
        // At 15 digits the whole number fits, so the "..." prefix goes away.
        assertEquals("123456781234567", shown());
        // performLongClick returns true only if a long-click listener consumed the event, so this
        // also checks that delete has one.
        assertTrue(activity.findViewById(R.id.btnDelete).performLongClick());
        assertEquals("", shown());
        assertButtons(View.INVISIBLE);
    }
}
