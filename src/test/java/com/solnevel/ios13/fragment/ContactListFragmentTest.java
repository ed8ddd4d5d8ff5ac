/*
 * Robolectric tests of MainActivity's contacts tab. Contacts are seeded through TestHost, and the
 * tab is chosen by storing its index in PreferenceStore before the activity is built. The
 * StickyListHeadersListView adapter is read back as one comma-joined string of names. The main
 * test walks through sorting, headers, the owner header taken from device accounts, the side bar,
 * search and clear, row clicks that start DetailContactActivity, the add button, and rebuilding
 * the fragment's view. Later steps depend on the search state that earlier steps leave behind.
 * touchLetter and names are also used by other tests in this package.
 */
package com.solnevel.ios13.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.ui.activity.AddContactActivity;
import com.solnevel.ios13.ui.activity.DetailContactActivity;
import com.solnevel.ios13.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The index is stored before build() so the activity opens on the contacts tab. The idle then
     * lets work posted during setup finish.
     */
    private MainActivity openContactsTab() {
        PreferenceStore.Companion.create(app).setIndexTask(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Touches the side bar on the given letter, as a finger would. */
    public static void touchLetter(View bar, int index) {
        // Aims at the vertical centre of slot index out of 27 equal slots. For index 2 on a
        // 270-pixel bar, y = 270 × 2.5 / 27 = 25. x = 5 keeps the touch just inside the bar's left
        // edge.
        float y = bar.getHeight() * (index + 0.5f) / 27;
        // A down and an up at the same point form a tap. The idle runs any scroll the bar posts in
        // response.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Appends each item's toString followed by a comma, so an empty adapter gives "" and a single
     * item gives "Name,".
     */
    public static String names(StickyListHeadersAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(adapter.getItem(i)).append(',');
        }
        return names.toString();
    }

    @Test
    public void contactsTabListsSearchesJumpsAndOpens() throws Exception {
        TestHost.register();
        // Lowercase "bob" checks that the list capitalises names, and "9Lives" checks where a name
        // starting with a digit is placed.
        TestHost.addContact("bob", "555-1234", null, null);
        TestHost.addContact("9Lives", "111", null, null);
        TestHost.addContact("Carl", "5559999", null, "content://photos/1");
        TestHost.addContact("Anna", "5550001", "anna@mail.test", null);
        for (char c = 'D'; c <= 'H'; c++) {
            // Adds Dora to Hora, each with "20" plus the letter's char code as its number; 'D' is
            // 68, which gives "2068".
            TestHost.addContact(c + "ora", "20" + (int) c, null, null);
        }
        // With an account of type com.google present, the header shows the account name before the
        // @ and its first letter.
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane.doe@gmail.com", "com.google"));
        MainActivity activity = openContactsTab();

        StickyListHeadersListView list = activity.findViewById(R.id.list);
        StickyListHeadersAdapter adapter = list.getAdapter();
        // Names starting with a letter come first in alphabetical order, and the name starting
        // with a digit comes last.
        assertEquals("Anna,Bob,Carl,Dora,Eora,Fora,Gora,Hora,9Lives,", names(adapter));
        // one sticky header per first letter
        assertNotEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        // Adapter position 2 is Carl, so its header reads "C".
        assertEquals("C", ((TextView) adapter.getHeaderView(2, null, list).findViewById(R.id.text_header)).getText());
        assertEquals("jane.doe", ((TextView) activity.findViewById(R.id.tv_name_user)).getText().toString());
        assertEquals("J", ((TextView) activity.findViewById(R.id.tv_image)).getText().toString());

        // the side bar's "C" brings Carl's row (list position 3, after the owner row) to the top
        touchLetter(activity.findViewById(R.id.sideBar), 2);
        assertEquals(3, list.getFirstVisiblePosition());

        EditText search = activity.findViewById(R.id.etSearch);
        // "iV" matches only 9Lives, which shows the search ignores case. The clear icon shows once
        // the field has text.
        search.setText("iV");
        assertEquals("9Lives,", names(adapter));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivCancel).getVisibility());
        // Position 1 of the wrapped list is the first filtered contact, because position 0 is the
        // owner row.
        list.getWrappedList().performItemClick(null, 1, 1);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailContactActivity.class.getName(), detail.getComponent().getClassName());
        // The chosen contact is passed as a Serializable extra under "key_contact".
        ContactEntry picked = (ContactEntry) detail.getSerializableExtra("key_contact");
        assertEquals("9Lives", picked.getDisplayName());
        assertEquals("111", picked.getPhones().get(0));

        search.setText("zz");
        assertEquals("", names(adapter));

        // Clear empties the field and restores all 9 contacts. Wrapped position 2 is then adapter
        // index 1, which is Bob.
        activity.findViewById(R.id.ivCancel).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(9, adapter.getCount());
        list.getWrappedList().performItemClick(null, 2, 2);
        assertEquals("Bob", ((ContactEntry) shadowOf(app).getNextStartedActivity()
                .getSerializableExtra("key_contact")).getDisplayName());

        activity.findViewById(R.id.ivAdd).performClick();
        assertEquals(AddContactActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the same tab's view made again lists each contact once
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // Detach destroys the fragment's view, and attach builds it again on the same fragment
        // instance. commitNow runs both steps at once, so the rebuilt view must still list each
        // contact only once.
        activity.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        // The list is looked up again because the old view was destroyed.
        list = activity.findViewById(R.id.list);
        assertEquals("Anna,Bob,Carl,Dora,Eora,Fora,Gora,Hora,9Lives,", names(list.getAdapter()));
    }

    @Test
    public void withoutGoogleAccountHeaderShowsMyName() throws Exception {
        TestHost.register();
        TestHost.addContact("Anna", "5550001", null, null);
        // Only an account of another type exists, so the header falls back to the my_name string
        // and its uppercased first letter.
        shadowOf(AccountManager.get(app)).addAccount(new Account("work@corp.test", "com.other"));
        MainActivity activity = openContactsTab();
        String myName = app.getString(R.string.my_name);
        assertEquals(myName, ((TextView) activity.findViewById(R.id.tv_name_user)).getText().toString());
        assertEquals(myName.substring(0, 1).toUpperCase(),
                ((TextView) activity.findViewById(R.id.tv_image)).getText().toString());
    }
}
