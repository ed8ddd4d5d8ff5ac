/*
 * Tests the block-list screen reached from settings. Blocked numbers are kept in PreferenceStore
 * as one string, each number followed by "_". The list shows one row per stored number, using the
 * contact's name when the number belongs to a contact. The add dialog appends a new number, and
 * refuses one already present (even written with a dash) or an empty one. Each row's delete button
 * removes that row's own number from the string.
 */
package com.solnevel.ios13.fragment;

import static com.solnevel.ios13.fragment.SettingsTest.click;
import static com.solnevel.ios13.fragment.SettingsTest.row;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;
import com.solnevel.ios13.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlockFragmentTest {
    private final PreferenceStore store = PreferenceStore.Companion.create(RuntimeEnvironment.getApplication());

    /**
     * Joins each row's tvBlock text with ';'; rows Ann and 5559999 give "Ann;5559999;".
     */
    private static String shown(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(((TextView) row(list, i).findViewById(R.id.tvBlock)).getText()).append(';');
        }
        return s.toString();
    }

    /**
     * Opens the dialog from ivAdd, types the number and confirms with tvDone; the outcome is read
     * from the store and the latest toast.
     */
    private void add(View block, String number) {
        block.findViewById(R.id.ivAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etNumber)).setText(number);
        dialog.findViewById(R.id.tvDone).performClick();
    }

    @Test
    public void blockListShowsAddsAndDeletesStoredNumbers() throws Exception {
        // Stored before the settings screen opens, so the list reads it when it is first built.
        store.setBlockNumbers("5550101_5559999_");
        MainActivity activity = SettingsTest.openSettings();
        // The contact is added before the block screen is opened, so 5550101 is shown as Ann.
        TestHost.addContact("Ann", "5550101", null, null);
        View block = click(activity, activity.findViewById(R.id.rlBlock)).requireView();
        ListView list = block.findViewById(R.id.lvBlock);
        assertEquals("Ann;5559999;", shown(list));

        add(block, "5550123");
        assertEquals("Add phone number succeed!", ShadowToast.getTextOfLatestToast());
        assertEquals("5550101_5559999_5550123_", store.getBlockNumbers());
        assertEquals("Ann;5559999;5550123;", shown(list));
        // "555-9999" matches the stored 5559999 once the dash is ignored, so nothing is appended.
        add(block, "555-9999");
        assertEquals("Phone number exist!", ShadowToast.getTextOfLatestToast());
        assertEquals("5550101_5559999_5550123_", store.getBlockNumbers());

        // After the add, row 1 is 5559999; deleting it keeps the other numbers in their order.
        row(list, 1).findViewById(R.id.delete).performClick();
        assertEquals("5550101_5550123_", store.getBlockNumbers());
        assertEquals("Ann;5550123;", shown(list));
        row(list, 1).findViewById(R.id.delete).performClick();
        assertEquals("5550101_", store.getBlockNumbers());
        assertEquals("Ann;", shown(list));
        // an empty number is refused and stores nothing
        add(block, "");
        assertEquals(activity.getString(R.string.no_phone_number), ShadowToast.getTextOfLatestToast());
        assertEquals("5550101_", store.getBlockNumbers());
        // after an empty piece, a row still deletes its own number
        store.setBlockNumbers("5550101__");
        add(block, "5035550133");
        assertEquals("5550101__5035550133_", store.getBlockNumbers());
        assertEquals("Ann;5035550133;", shown(list));
        row(list, 1).findViewById(R.id.delete).performClick();
        assertEquals("5550101__", store.getBlockNumbers());
        assertEquals("Ann;", shown(list));

        // SettingsTest.click returns the fragment shown after the click, here the settings screen
        // again via the back arrow.
        assertEquals(SettingFragment.class, click(activity, block.findViewById(R.id.tvBack)).getClass());
    }
}
