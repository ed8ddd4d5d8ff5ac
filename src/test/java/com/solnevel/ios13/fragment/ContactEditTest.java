/*
 * Robolectric tests of the add and edit contact screens. Each test seeds contacts through
 * TestHost, launches a screen with its Companion start method from a bare host activity, and
 * builds that screen from the intent the start method queued. It then types into the fields and
 * presses Done or Cancel. Results are checked in three places: the latest toast, whether the
 * activity is finishing, and the stored contact read back through ContactDetailTest.find. Every
 * test calls TestHost.register before it adds any contact.
 */
package com.solnevel.ios13.fragment;

import static com.solnevel.ios13.fragment.ContactDetailTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.f.ContactRepository;
import com.solnevel.ios13.ui.activity.AddContactActivity;
import com.solnevel.ios13.ui.activity.EditContactActivity;
import com.solnevel.ios13.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A plain, fully set-up activity that only serves as the context the start methods launch
     * from; the screen under test is built separately in started().
     */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds the activity from the intent the app's start method sent. */
    private <T extends Activity> T started(Class<T> type) {
        // getNextStartedActivity takes the intent the shadow application recorded, so each call
        // must follow exactly one start call. This intent is how the start method's extras, such
        // as the number or the contact, reach the built screen.
        T activity = Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup().get();
        // Runs work that was posted to the main looper during setup, so the assertions that follow
        // see the finished state of the fields.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Sets the text straight on the view, with no focus change or key events involved.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addContactSavesItAndContactsTabListsIt() throws Exception {
        TestHost.register();
        // Anna is already stored, so the final list check shows the new entries next to an
        // existing one.
        TestHost.addContact("Anna", "5550001", null, null);
        AddContactActivity.Companion.start(host(), "5557777");
        AddContactActivity add = started(AddContactActivity.class);
        // The number given to start arrives prefilled in the phone field.
        assertEquals("5557777", text(add, R.id.etTel));
        type(add, R.id.etFullName, "Zoe");
        type(add, R.id.etEmail, "zoe@mail.test");
        add.findViewById(R.id.tvDone).performClick();
        assertEquals(app.getString(R.string.add_contact_success), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // Reading the contact back shows that Done stored the phone and email, beyond just showing
        // a toast.
        ContactEntry zoe = find("Zoe");
        assertEquals("5557777", zoe.getPhones().get(0));
        assertEquals("zoe@mail.test", zoe.getEmail());
        // a contact saved with a number and no name is listed by its number
        AddContactActivity.Companion.start(host(), "5558888");
        // This screen is saved with only the prefilled number and no name or email.
        started(AddContactActivity.class).findViewById(R.id.tvDone).performClick();
        assertEquals(app.getString(R.string.add_contact_success), ShadowToast.getTextOfLatestToast());

        // Stores tab index 1 before MainActivity is built, the same index ContactListFragmentTest
        // uses to open the contacts tab.
        PreferenceStore.Companion.create(app).setIndexTask(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        StickyListHeadersListView list = main.findViewById(R.id.list);
        // The named contacts come first, in name order, and the number-only entry comes after
        // them; names ends every item with a comma.
        assertEquals("Anna,Zoe,5558888,", ContactListFragmentTest.names(list.getAdapter()));
    }

    @Test
    public void addWithNameAndNumberEmptySavesNothing() throws Exception {
        TestHost.register();
        TestHost.addContact("Anna", "5550001", null, null);
        // Nothing is prefilled, and only an email is typed, so the form has neither a name nor a
        // number.
        AddContactActivity.Companion.start(host(), "");
        AddContactActivity add = started(AddContactActivity.class);
        type(add, R.id.etEmail, "x@mail.test");
        add.findViewById(R.id.tvDone).performClick();
        assertEquals(app.getString(R.string.msg_empty_name_number), ShadowToast.getTextOfLatestToast());
        // The refused save keeps the screen open.
        assertFalse(add.isFinishing());
        // The repository still holds only Anna, so nothing was written.
        assertEquals(1, new ContactRepository(app).loadContacts().size());
        // Cancel closes the screen even though the form is incomplete.
        add.findViewById(R.id.tvCancel).performClick();
        assertTrue(add.isFinishing());
    }

    @Test
    public void editFillsFieldsAndWritesChanges() throws Exception {
        TestHost.register();
        // The contact is stored as "anna", yet it is found and shown as "Anna".
        long id = TestHost.addContact("anna", "5550001", "anna@mail.test", null);
        // Adds a second phone row straight into ContactsContract.Data under the same raw contact
        // id. The mimetype marks the row as a phone, and data1 holds its number, so the contact
        // ends up with two numbers.
        ContentValues second = new ContentValues();
        second.put("raw_contact_id", id);
        second.put("mimetype", "vnd.android.cursor.item/phone_v2");
        second.put("data1", "5550009");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, second);
        EditContactActivity.Companion.start(host(), find("Anna"), 2);
        EditContactActivity edit = started(EditContactActivity.class);
        assertEquals("Anna", text(edit, R.id.etFullName));
        assertEquals("5550001", text(edit, R.id.etTel));
        assertEquals("anna@mail.test", text(edit, R.id.etEmail));
        // ivName shows the name's first letter in place of a photo.
        assertEquals("A", text(edit, R.id.ivName));
        type(edit, R.id.etFullName, "Anne");
        type(edit, R.id.etTel, "5550002");
        type(edit, R.id.etEmail, "anne@mail.test");
        edit.findViewById(R.id.tvDone).performClick();
        assertEquals(app.getString(R.string.msg_update_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        ContactEntry anne = find("Anne");
        // only the first number is rewritten; the second one stays
        assertEquals(Arrays.asList("5550002", "5550009"), anne.getPhones());
        assertEquals("anne@mail.test", anne.getEmail());

        // blank fields are left as stored, and Done goes back once
        EditContactActivity.Companion.start(host(), anne, 2);
        edit = started(EditContactActivity.class);
        // A one-element array lets the anonymous callback change a counter captured from this
        // method, since captured locals must be effectively final.
        int[] backs = {0};
        // The dispatcher hands a back press to the most recently added enabled callback, so this
        // counter sees the press that Done triggers.
        edit.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backs[0]++;
            }
        });
        // The name and email are blanked and only the phone is changed. The stored name and email
        // must survive, and only the first number is replaced.
        type(edit, R.id.etFullName, "");
        type(edit, R.id.etEmail, "");
        type(edit, R.id.etTel, "5550003");
        edit.findViewById(R.id.tvDone).performClick();
        // Exactly one back press: Done leaves the screen once and does not pop twice.
        assertEquals(1, backs[0]);
        anne = find("Anne");
        assertEquals(Arrays.asList("5550003", "5550009"), anne.getPhones());
        assertEquals("anne@mail.test", anne.getEmail());
    }
}
