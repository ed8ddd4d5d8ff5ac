/*
 * Robolectric test of the duplicate-contacts screen, opened from the rlDuplicate row of the tab at
 * index 4. It seeds contacts whose numbers differ only in separators, checks the rendered rows,
 * deletes one contact and goes back. top() idles the main looper before reading the fragment in
 * frameLayout, so transactions started by clicks have already run. main is set once, before any
 * call to top().
 */
package com.solnevel.ios13.fragment;

import static com.solnevel.ios13.fragment.ContactDetailTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;
import com.solnevel.ios13.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DuplicatesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    private Fragment top() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /**
     * Reads only the row views that are currently laid out, appending name and number and ending
     * each row with a comma.
     */
    private String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.tvName)).getText())
                    .append(((TextView) row.findViewById(R.id.tvNumber)).getText()).append(',');
        }
        return rows.toString();
    }

    @Test
    public void duplicatesListedDeletedAndBack() throws Exception {
        TestHost.register();
        // "555-0001" and "5550001", and later "5551234" and "555 1234", are the same number once
        // separators are removed. This makes two pairs, while Carl has no twin and must not be
        // listed.
        TestHost.addContact("Anna", "555-0001", null, null);
        TestHost.addContact("Bob", "5551234", null, null);
        TestHost.addContact("Carl", "5559999", null, null);
        TestHost.addContact("Ann B", "5550001", null, "content://photos/1");
        TestHost.addContact("rob", "555 1234", null, null);
        PreferenceStore.Companion.create(app).setIndexTask(4);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        top().getView().findViewById(R.id.rlDuplicate).performClick();
        Fragment duplicates = top();
        assertTrue(duplicates instanceof DuplicateContactsFragment);
        ListView list = duplicates.getView().findViewById(R.id.lv_dulicate);
        // Rows are grouped by the number without separators, which is shown in parentheses. Within
        // a group names are in alphabetical order, and "Ann B" comes before "Anna" because a space
        // sorts before letters. "rob" is shown as "Rob".
        assertEquals("Ann B(5550001),Anna(5550001),Bob(5551234),Rob(5551234),", rows(list));
        View annB = list.getChildAt(0);
        // Ann B has a photo, so her avatar is shown and her letter is hidden. Rob has no photo and
        // shows "R".
        assertEquals(View.VISIBLE, annB.findViewById(R.id.ivAvatar).getVisibility());
        assertEquals(View.GONE, annB.findViewById(R.id.ivName).getVisibility());
        assertEquals("R", ((TextView) list.getChildAt(3).findViewById(R.id.ivName)).getText().toString());

        // Deleting Anna removes the stored contact. After the idle, Ann B is gone from the list as
        // well, because she no longer has a twin.
        list.getChildAt(1).findViewById(R.id.delete).performClick();
        assertEquals(app.getString(R.string.msg_delete_successful), ShadowToast.getTextOfLatestToast());
        assertNull(find("Anna"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob(5551234),Rob(5551234),", rows(list));

        // Back returns to the contact list fragment.
        duplicates.getView().findViewById(R.id.tvBack).performClick();
        assertTrue(top() instanceof ContactListFragment);
    }
}
