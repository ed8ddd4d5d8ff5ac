/*
 * Drives the in-call sheets of OutGoingCallActivity under Robolectric. A seeded contact list feeds
 * the contacts sheet, whose rows open a detail sheet, which opens the edit sheet, while the add
 * button opens the add sheet. Each step clicks real views and then checks the toast, the next
 * started intent, the preferences read back through PreferenceStore, and the contacts found by
 * name with find. The helper sheet() must run after every click that shows or dismisses a sheet,
 * because it flushes the main looper before looking. It also needs call, which only
 * openContactsSheet sets.
 */
package com.solnevel.ios13.ui.incall;

import static com.solnevel.ios13.fragment.ContactDetailTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.fragment.ContactListFragmentTest;
import com.solnevel.ios13.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class IncallSheetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Favorites and the block list are read back through this store after clicks in the sheets.
     */
    private final PreferenceStore store = PreferenceStore.Companion.create(app);
    /**
     * Set only by openContactsSheet; sheet() reads its fragment manager, so it is null before
     * that.
     */
    private OutGoingCallActivity call;

    /** The newest shown sheet of that type. */
    private <T extends Fragment> T sheet(Class<T> type) {
        // Runs queued main-looper work first, so a sheet that the last click showed or dismissed
        // is already added or removed.
        shadowOf(Looper.getMainLooper()).idle();
        T found = null;
        // The fragment list keeps the order of adding, so keeping the last match picks the newest
        // sheet over an older one of the same type; with no match the result is null, which the
        // add test uses to see that its sheet closed.
        for (Fragment f : call.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found = type.cast(f);
            }
        }
        return found;
    }

    /**
     * The sheet's view must already be created, or getView gives null and this throws.
     */
    private static View v(Fragment sheet, int id) {
        return sheet.getView().findViewById(id);
    }

    /**
     * Only for views that are TextViews, EditTexts included; the cast fails on any other view.
     */
    private static String text(Fragment sheet, int id) {
        return ((TextView) v(sheet, id)).getText().toString();
    }

    /**
     * Seeds the host with contacts and a Google account, starts the activity with an empty number
     * extra, taps the contacts button and returns the sheet that opens.
     */
    private IncallContactsFragment openContactsSheet() throws Exception {
        TestHost.register();
        TestHost.addContact("Anna", "5550001", "anna@mail.test", null);
        // A lower-case name with a dashed number: the list later shows it as Bob, and the detail
        // sheet shows 5551234.
        TestHost.addContact("bob", "555-1234", null, null);
        TestHost.addContact("Carl", "5559999", null, "content://photos/1");
        // Eve has an empty number, which the SMS buttons later reject with a toast.
        TestHost.addContact("Eve", "", null, null);
        // Adds Dora through Kora, eight contacts, each numbered "20" followed by the letter's char
        // code; for example D (68) gives 2068.
        for (char c = 'D'; c <= 'K'; c++) {
            TestHost.addContact(c + "ora", "20" + (int) c, null, null);
        }
        // The contacts sheet shows this account's name, cut before the at sign, as the user name.
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane.doe@gmail.com", "com.google"));
        call = Robolectric.buildActivity(OutGoingCallActivity.class,
                new Intent(app, OutGoingCallActivity.class).putExtra("number", "")).setup().get();
        call.findViewById(R.id.ivContacts).performClick();
        return sheet(IncallContactsFragment.class);
    }

    @Test
    public void contactsSheetOpensDetailSheetWhichBlocksAndEdits() throws Exception {
        IncallContactsFragment contacts = openContactsSheet();
        StickyListHeadersListView list = (StickyListHeadersListView) v(contacts, R.id.list);
        assertEquals("jane.doe", text(contacts, R.id.tv_name_user));
        // Touches the side-bar entry at index 2; the list then scrolls so that adapter position 3
        // is the first visible row.
        ContactListFragmentTest.touchLetter(v(contacts, R.id.sideBar), 2);
        assertEquals(3, list.getFirstVisiblePosition());
        ((TextView) v(contacts, R.id.etSearch)).setText("Eve");
        // Lets the search filter run before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = list.getWrappedList();
        // getChildAt takes a child index, so the first visible position is subtracted from adapter
        // position 1; with the list at its top this is child 1.
        rows.performItemClick(rows.getChildAt(1 - rows.getFirstVisiblePosition()), 1, 1);
        ContactDetailSheet eve = sheet(ContactDetailSheet.class);
        assertEquals("Eve", text(eve, R.id.tvName));
        for (int id : new int[]{R.id.ivSms, R.id.tvSendMessage}) {
            // Reset on each round, or the toast from the first button would satisfy the check for
            // the second.
            ShadowToast.reset();
            v(eve, id).performClick();
            assertEquals(app.getString(R.string.no_phone_number), ShadowToast.getTextOfLatestToast());
            // Nothing may be started for a contact without a number.
            assertNull(shadowOf(app).getNextStartedActivity());
        }

        ((TextView) v(contacts, R.id.etSearch)).setText("OB");
        // The search matches bob regardless of case, and the row shows the name as Bob.
        assertEquals("Bob,", ContactListFragmentTest.names(list.getAdapter()));
        shadowOf(Looper.getMainLooper()).idle();
        rows.performItemClick(rows.getChildAt(1 - rows.getFirstVisiblePosition()), 1, 1);

        ContactDetailSheet detail = sheet(ContactDetailSheet.class);
        assertEquals("Bob", text(detail, R.id.tvName));
        // The dash of 555-1234 is gone in the detail sheet.
        assertEquals("5551234", text(detail, R.id.tvTel));
        v(detail, R.id.ivCall).performClick();
        // The call button starts an intent whose data is the tel URI of this number.
        assertEquals("tel:5551234", shadowOf(app).getNextStartedActivity().getDataString());
        v(detail, R.id.ivMail).performClick();
        assertEquals(app.getString(R.string.no_email_address), ShadowToast.getTextOfLatestToast());
        v(detail, R.id.tvAddFavorite).performClick();
        // Favorites are keyed by the contact id written as a string.
        assertTrue(store.isFavorite(String.valueOf(find("Bob").getId())));
        // issue 8: other blocked numbers survive, and the list is stored
        store.setBlockNumbers("111_222_");
        // Entries end in an underscore, so blocking appends this number's entry after the seeded
        // ones and turns the button label to unblock.
        v(detail, R.id.tvBlock).performClick();
        assertEquals("111_222_5551234_", store.getBlockNumbers());
        assertEquals(app.getString(R.string.unblock), text(detail, R.id.tvBlock));
        // A second click removes only this number's entry, giving back the seeded list and the
        // first label.
        v(detail, R.id.tvBlock).performClick();
        assertEquals("111_222_", store.getBlockNumbers());
        assertEquals(app.getString(R.string.block_number), text(detail, R.id.tvBlock));

        v(detail, R.id.tvEdit).performClick();
        EditContactFragment edit = sheet(EditContactFragment.class);
        assertEquals("Bob", text(edit, R.id.etFullName));
        // The edit sheet opens filled from the contact.
        assertEquals("5551234", text(edit, R.id.etTel));
        ((TextView) v(edit, R.id.etFullName)).setText("Bobby");
        ((TextView) v(edit, R.id.etTel)).setText("5551235");
        v(edit, R.id.tvDone).performClick();
        // Done saves at once: find then sees the new name, and the new number as its first phone.
        assertEquals(app.getString(R.string.msg_update_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("5551235", find("Bobby").getPhones().get(0));
        // Saving replaces the edit sheet with a fresh detail sheet for the edited contact.
        ContactDetailSheet reopened = sheet(ContactDetailSheet.class);
        assertEquals("Bobby", text(reopened, R.id.tvName));
        // a name cleared in the edit sheet reopens the detail sheet with "#"
        v(reopened, R.id.tvEdit).performClick();
        ((TextView) v(sheet(EditContactFragment.class), R.id.etFullName)).setText("");
        v(sheet(EditContactFragment.class), R.id.tvDone).performClick();
        reopened = sheet(ContactDetailSheet.class);
        assertEquals("#", text(reopened, R.id.ivName));

        v(reopened, R.id.tvEdit).performClick();
        // Delete is reached only through the edit sheet; afterwards find gives null for the name.
        v(sheet(EditContactFragment.class), R.id.tvDelete).performClick();
        assertEquals(app.getString(R.string.msg_delete_successful), ShadowToast.getTextOfLatestToast());
        assertNull(find("Bobby"));

        // with no number list at all, share toasts
        ContactDetailSheet dan = ContactDetailSheet.Companion.newInstance(new ContactEntry(7, null, "Dan", null, false, "", 0L, null));
        // Shown straight on the activity's fragment manager, with no row click.
        dan.show(call.getSupportFragmentManager(), null);
        // sheet() flushes the looper first, so this new sheet is added before its share button is
        // clicked.
        v(sheet(ContactDetailSheet.class), R.id.tvShare).performClick();
        assertEquals(app.getString(R.string.no_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void addSheetSavesNewContact() throws Exception {
        IncallContactsFragment contacts = openContactsSheet();
        // The add button opens an empty add sheet over the contacts sheet.
        v(contacts, R.id.ivAdd).performClick();
        AddContactFragment add = sheet(AddContactFragment.class);
        // Done with every field empty only toasts, and nothing is saved.
        v(add, R.id.tvDone).performClick();
        assertEquals(app.getString(R.string.msg_empty_name_number), ShadowToast.getTextOfLatestToast());
        assertNull(find("Zoe"));
        ((TextView) v(add, R.id.etFullName)).setText("Zoe");
        ((TextView) v(add, R.id.etTel)).setText("5557777");
        ((TextView) v(add, R.id.etEmail)).setText("zoe@mail.test");
        // Name, number and email are saved together, and the sheet then closes, so sheet() finds
        // none.
        v(add, R.id.tvDone).performClick();
        assertEquals(app.getString(R.string.add_contact_success), ShadowToast.getTextOfLatestToast());
        assertEquals("zoe@mail.test", find("Zoe").getEmail());
        assertNull(sheet(AddContactFragment.class));
    }
}
