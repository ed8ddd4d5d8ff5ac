/*
 * Tests the call-log detail screen opened from the recents list, and the time shown after a call
 * ends. Each test seeds the providers through TestHost, taps the info button of recents row 1, and
 * builds DetailCallLogActivity from the intent that tap started. Helpers click a view, idle the
 * main looper and return the next started intent, so each assertion reads what one click produced.
 * Two calls from the same number show as one detail with a count and the latest call's time and
 * duration.
 */
package com.solnevel.ios13.fragment;

import static android.provider.CallLog.Calls.INCOMING_TYPE;
import static android.provider.CallLog.Calls.MISSED_TYPE;
import static com.solnevel.ios13.fragment.RecentsFragmentTest.at;
import static com.solnevel.ios13.fragment.RecentsFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;
import com.solnevel.ios13.f.ContactEntry;
import com.solnevel.ios13.ui.activity.AddContactActivity;
import com.solnevel.ios13.ui.activity.DetailCallLogActivity;
import com.solnevel.ios13.ui.activity.EditContactActivity;
import com.solnevel.ios13.ui.incall.EndCallActivity;
import com.solnevel.ios13.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallLogDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the detail of recents row 1 the way its info button does. */
    private Activity openDetailOfFirstRow() {
        row(RecentsFragmentTest.openRecents(), 1).findViewById(R.id.rlInfo).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The activity is built from the started intent, so it receives exactly the extras the
        // info button passed.
        Activity detail = Robolectric.buildActivity(DetailCallLogActivity.class, intent).setup().get();
        // Runs work posted during setup before any view text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling first lets posted work run; the result is null when the click started nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private int calls() {
        // Counts every row in the call log through whichever provider is registered for call_log.
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void knownContactDetailShowsTheRowAndActsOnIt() throws Exception {
        TestHost.register();
        long id = TestHost.addContact("Ann", "5550101", "ann@example.org", null);
        TestHost.addCall("Ann", "5550101", INCOMING_TYPE, at(0, 14, 5), 125);
        TestHost.addCall("Ann", "5550101", INCOMING_TYPE, at(0, 11, 0), 30);
        TestHost.addCall("Bob", "5550303", INCOMING_TYPE, at(0, 10, 0), 30);
        PreferenceStore store = PreferenceStore.Companion.create(app);
        // An already-blocked number checks that the toggle appends and then removes only 5550101.
        store.setBlockNumbers("5559999_");
        Activity detail = openDetailOfFirstRow();

        // Ann's two calls are grouped: "(2)", the later time 14:05, and 125 seconds shown as "2min
        // 5s".
        assertEquals("Ann|5550101|(2)|14:05|2min 5s", text(detail, R.id.tvNameTitle) + "|" + text(detail, R.id.tvMobile)
                + "|" + text(detail, R.id.tvIndex) + "|" + text(detail, R.id.tvTime) + "|" + text(detail, R.id.tvDuration));
        assertEquals(View.GONE, detail.findViewById(R.id.tvDay).getVisibility());
        assertEquals("Edit", text(detail, R.id.tvEdit));

        Intent edit = click(detail, R.id.tvEdit);
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the ContactEntry as a serializable extra under "key_contact".
        assertEquals("Ann", ((ContactEntry) edit.getSerializableExtra("key_contact")).getDisplayName());
        click(detail, R.id.tvAddFavorite);
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast());
        // Favourites are keyed by the contact id as a string, the id addContact returned.
        assertTrue(store.isFavorite(String.valueOf(id)));

        click(detail, R.id.tvBlock);
        assertEquals("5559999_5550101_", store.getBlockNumbers());
        assertEquals("Unblock this Caller", text(detail, R.id.tvBlock));
        click(detail, R.id.tvBlock);
        assertEquals("5559999_", store.getBlockNumbers());
        assertEquals("Block this Number", text(detail, R.id.tvBlock));

        assertEquals("tel:5550101", click(detail, R.id.ivCall).getDataString());
        assertEquals("smsto:5550101", click(detail, R.id.ivSms).getDataString());
        // Mail and share start a chooser, so the real intent is read from its EXTRA_INTENT.
        Intent mail = click(detail, R.id.ivMail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ann@example.org", mail.getData().getSchemeSpecificPart());
        Intent share = click(detail, R.id.tvShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("5550101", share.getStringExtra(Intent.EXTRA_TEXT));

        // Deleting removes both of Ann's calls and leaves only Bob's, then the screen finishes.
        click(detail, R.id.tvDeleteCallLog);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, calls());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void unknownNumberDetailOffersAddAndKeepsScreenWhenDeleteFails() {
        TestHost.register();
        // Registered after register, this provider replaces call_log for this test; the insert
        // below still succeeds, but deleting fails.
        Robolectric.setupContentProvider(RecentsFragmentTest.FailingCallLog.class, "call_log");
        // A null cached name makes the number the title and "unknown" the mobile line.
        TestHost.addCall(null, "5550202", MISSED_TYPE, at(0, 23, 10), 0);
        Activity detail = openDetailOfFirstRow();

        assertEquals("5550202|unknown|23:10", text(detail, R.id.tvNameTitle) + "|" + text(detail, R.id.tvMobile)
                + "|" + text(detail, R.id.tvTime));
        // A zero-length missed call hides the duration, and a number with no contact hides the
        // favourite button.
        assertEquals(View.GONE, detail.findViewById(R.id.tvDuration).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tvAddFavorite).getVisibility());
        assertEquals("Add", text(detail, R.id.tvEdit));
        Intent add = click(detail, R.id.tvEdit);
        assertEquals(AddContactActivity.class.getName(), add.getComponent().getClassName());
        // For an unknown number, the add intent passes the number under "number".
        assertEquals("5550202", add.getStringExtra("number"));
        click(detail, R.id.ivMail);
        assertEquals("No email address", ShadowToast.getTextOfLatestToast());

        click(detail, R.id.tvDeleteCallLog);
        assertEquals("Delete failed", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        assertEquals(1, calls());
    }

    @Test
    public void endOfCallDetailShowsTheCallsOwnHour() {
        TestHost.register();
        TestHost.addCall(null, "5550202", INCOMING_TYPE, at(0, 23, 10), 5);
        // Runs AsyncTask work inline, so the end-of-call screen's loading is done once the looper
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(app, EndCallActivity.class).putExtra("number", "5550202");
        Activity end = Robolectric.buildActivity(EndCallActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The time comes from this call's stored date, 23:10.
        assertEquals("23:10", text(end, R.id.tvTime));
    }
}
