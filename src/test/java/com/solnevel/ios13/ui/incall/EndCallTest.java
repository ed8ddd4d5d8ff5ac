/*
 * Checks the screen shown after a call. It reads the latest call-log entry for the number passed
 * as the "number" extra and shows its name, time, duration and block state. It also toggles the
 * number in the block list held in PreferenceStore, deletes the log entry and closes. AsyncTask
 * work runs inline and the main looper is idled, so the screen has loaded before any assertion.
 */
package com.solnevel.ios13.ui.incall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;
import com.solnevel.ios13.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EndCallTest {
    private final PreferenceStore store = PreferenceStore.Companion.create(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        TestHost.register();
        // Runs AsyncTask background work on the calling thread, so loading happens during setup
        // rather than on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * A time today at the given hour and minute; seconds and milliseconds keep their current
     * values, which the minute-level time text ignores.
     */
    private static long today(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        return at.getTimeInMillis();
    }

    private static EndCallActivity open(String number) {
        EndCallActivity screen = Robolectric.buildActivity(EndCallActivity.class,
                new Intent().putExtra("number", number)).setup().get();
        // Delivers the results the inline background work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static TextView view(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void endCallScreenShowsTheCallTogglesBlockAndDeletes() throws Exception {
        TestHost.addContact("Ann", "5551234", null, null);
        // 125 seconds is shown as "2min 5s": 2 full minutes and 5 seconds left over.
        TestHost.addCall("Ann", "5551234", CallLog.Calls.OUTGOING_TYPE, today(14, 5), 125);
        store.setBlockNumbers("111_");
        EndCallActivity screen = open("5551234");
        assertEquals("Ann", view(screen, R.id.tvName).getText().toString());
        assertEquals("14:05", view(screen, R.id.tvTime).getText().toString());
        assertEquals("2min 5s", view(screen, R.id.tvDuration).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tvIndex).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivAvatarInCall).getVisibility());

        view(screen, R.id.tvBlock).performClick();
        // Blocking appends the number plus an underscore separator; unblocking removes just that
        // entry and leaves "111_".
        assertEquals("111_5551234_", store.getBlockNumbers());
        assertEquals("Unblock this Caller", view(screen, R.id.tvBlock).getText().toString());
        view(screen, R.id.tvBlock).performClick();
        assertEquals("111_", store.getBlockNumbers());
        assertEquals("Block this Number", view(screen, R.id.tvBlock).getText().toString());

        view(screen, R.id.tvDeleteCallLog).performClick();
        try (Cursor calls = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            // The deleted entry was the only call in the log, so none remain.
            assertEquals(0, calls.getCount());
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unknownMissedCallShowsNumberInRedWithoutDurationAndBackCloses() {
        TestHost.addCall(null, "5550000", CallLog.Calls.MISSED_TYPE, today(9, 7), 0);
        // Although stored with a dash, the entry still marks the plain number as blocked, so the
        // button offers unblocking.
        store.setBlockNumbers("555-0000_");
        EndCallActivity screen = open("5550000");
        assertEquals("5550000", view(screen, R.id.tvName).getText().toString());
        assertEquals("unknown", view(screen, R.id.tvMobile).getText().toString());
        assertEquals("Unblock this Caller", view(screen, R.id.tvBlock).getText().toString());
        // The hour has no leading zero: 9:07 here, but 14:05 above.
        assertEquals("9:07", view(screen, R.id.tvTime).getText().toString());
        assertEquals(Color.RED, view(screen, R.id.tvNameTitle).getCurrentTextColor());
        // This missed call lasted 0 seconds, and its duration row is removed from the layout
        // rather than only hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.tvDuration).getVisibility());
        screen.findViewById(R.id.llBack).performClick();
        assertTrue(screen.isFinishing());
    }
}
