/*
 * Tests the contact detail screen, opened through DetailContactActivity's companion start from a
 * plain host activity with a ContactEntry found by name. The tests check the shown fields, the
 * intent each button starts, the toasts for a missing number or email, and the favourite and block
 * toggles kept in PreferenceStore. They also check deletion, both when it succeeds and when
 * NoDeleteProvider makes it fail. Names and numbers appear normalised: "anna" becomes "Anna", and
 * "555 0001" becomes "5550001".
 */
package com.solnevel.ios13.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.ui.activity.DetailContactActivity;
import com.solnevel.ios13.ui.activity.EditContactActivity;
import com.solnevel.ios13.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.providers.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A contacts provider whose delete fails. */
    public static class NoDeleteProvider extends ContactsProvider {
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new SecurityException("read only");
        }
    }

    /**
     * Loads all contacts and returns the first whose display name equals the given name exactly,
     * or null; the stored "anna" is therefore looked up as "Anna".
     */
    public static ContactEntry find(String name) {
        for (ContactEntry entry : new ContactRepository(RuntimeEnvironment.getApplication()).loadContacts()) {
            if (entry.getDisplayName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /** Opens the detail screen the way the lists do, through DetailContactActivity's start. */
    private DetailContactActivity open(String name) {
        return open(find(name));
    }

    private DetailContactActivity open(ContactEntry entry) {
        // A host activity is needed because start launches from an Activity; it is passed request
        // code 200.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DetailContactActivity.Companion.start(host, entry, 200);
        DetailContactActivity activity = Robolectric.buildActivity(DetailContactActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Chooser intents are unwrapped to their EXTRA_INTENT so callers can check the inner
        // action and data; a click that starts nothing gives null.
        return next != null && next.hasExtra(Intent.EXTRA_INTENT) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsContactAndRunsItsActions() throws Exception {
        TestHost.register();
        TestHost.addContact("Bob", "555-1234", null, null);
        long id = TestHost.addContact("anna", "555 0001", "anna@mail.test", null);
        DetailContactActivity activity = open("Anna");
        assertEquals("Anna", text(activity, R.id.tvName));
        // With no photo URI, the first letter of the name is shown and ivUser is hidden.
        assertEquals("A", text(activity, R.id.ivName));
        assertEquals(View.GONE, activity.findViewById(R.id.ivUser).getVisibility());
        assertEquals("5550001", text(activity, R.id.tvTel));

        Intent call = click(activity, R.id.ivCall);
        // ivCall dials directly with ACTION_CALL, and tvTel carries the same tel URI.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550001", call.getDataString());
        assertEquals("tel:5550001", click(activity, R.id.tvTel).getDataString());
        assertEquals("smsto:5550001", click(activity, R.id.ivSms).getDataString());
        assertEquals("smsto:5550001", click(activity, R.id.tvSendMessage).getDataString());
        Intent mail = click(activity, R.id.ivMail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("anna@mail.test", mail.getData().getSchemeSpecificPart());
        assertEquals("5550001", click(activity, R.id.tvShare).getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.id.tvAddFavorite);
        assertEquals(app.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceStore.Companion.create(app).isFavorite(String.valueOf(id)));

        Intent edit = click(activity, R.id.tvEdit);
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Anna", ((ContactEntry) edit.getSerializableExtra("key_contact")).getDisplayName());

        click(activity, R.id.tvDelete);
        assertEquals(app.getString(R.string.msg_delete_successful), ShadowToast.getTextOfLatestToast());
        // After the delete, Anna is gone from the loaded contacts, Bob is untouched, her favourite
        // is cleared, and the screen returns RESULT_OK and finishes.
        assertNull(find("Anna"));
        assertEquals("Bob", find("Bob").getDisplayName());
        assertFalse(PreferenceStore.Companion.create(app).isFavorite(String.valueOf(id)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** Issue 8: other blocked numbers survive a block and an unblock, and the list is stored. */
    @Test
    public void blockTogglesNumberInStoredList() throws Exception {
        TestHost.register();
        TestHost.addContact("Bob", "555-1234", null, null);
        PreferenceStore store = PreferenceStore.Companion.create(app);
        // Two other numbers check that the toggle appends and removes only Bob's normalised
        // 5551234.
        store.setBlockNumbers("111_222_");
        DetailContactActivity activity = open("Bob");
        assertEquals(app.getString(R.string.block_contact), text(activity, R.id.tvBlock));
        click(activity, R.id.tvBlock);
        assertEquals("111_222_5551234_", store.getBlockNumbers());
        assertEquals(app.getString(R.string.unblock), text(activity, R.id.tvBlock));

        // Reopening reads the stored list, so the button already shows unblock.
        activity = open("Bob");
        assertEquals(app.getString(R.string.unblock), text(activity, R.id.tvBlock));
        click(activity, R.id.tvBlock);
        assertEquals("111_222_", store.getBlockNumbers());
        assertEquals(app.getString(R.string.block_number), text(activity, R.id.tvBlock));
    }

    @Test
    public void noNumberNoEmailPhotoAndFailedDelete() throws Exception {
        // Only the contacts provider is registered here, and it is the variant whose delete
        // throws.
        Robolectric.setupContentProvider(NoDeleteProvider.class, "com.android.contacts");
        // The empty number still makes a phone row, yet the screen treats it as no number; a name
        // that starts with a digit shows "#".
        TestHost.addContact("9 Lives", "", null, null);
        TestHost.addContact("Carl", "5559999", null, "content://photos/1");
        DetailContactActivity activity = open("9 Lives");
        assertEquals("#", text(activity, R.id.ivName));
        String noNumber = app.getString(R.string.no_phone_number);
        for (int id : new int[]{R.id.ivCall, R.id.tvTel, R.id.ivSms, R.id.tvSendMessage, R.id.tvBlock}) {
            // The toast is reset each round, so a toast left over from the previous button cannot
            // satisfy the assertion.
            ShadowToast.reset();
            assertNull(click(activity, id));
            assertEquals(noNumber, ShadowToast.getTextOfLatestToast());
        }
        // Block with no number stores nothing, so the list stays an empty string.
        assertEquals("", PreferenceStore.Companion.create(app).getBlockNumbers());
        assertNull(click(activity, R.id.ivMail));
        assertEquals(app.getString(R.string.no_email_address), ShadowToast.getTextOfLatestToast());
        // with no number list at all, share toasts too
        activity = open(new ContactEntry(7, null, "Dan", null, false, "", 0L, null));
        assertNull(click(activity, R.id.tvShare));
        assertEquals(noNumber, ShadowToast.getTextOfLatestToast());

        activity = open("Carl");
        // With a photo URI, the photo view shows and the letter view is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivUser).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivName).getVisibility());
        // NoDeleteProvider throws, so the screen shows the failure toast, keeps Carl, and stays
        // open.
        click(activity, R.id.tvDelete);
        assertEquals(app.getString(R.string.msg_delete_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Carl", find("Carl").getDisplayName());
        assertFalse(activity.isFinishing());
    }
}
