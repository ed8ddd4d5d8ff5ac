/*
 * Robolectric tests of the recents list. Calls are added with TestHost.addCall, which returns the
 * call id, and MainActivity is opened with call-log and contacts permissions granted. The
 * RecyclerView gets a fixed measure and layout so every position has a view holder. Calls with the
 * same name, number, day and type share one row that shows the newest call and a "(n)" count;
 * calls start at position 1, after a leading item. Deletes are checked both against the call log,
 * read in _id order, and against the adapter count. at, openRecents, row and text are static so
 * other tests can reuse them.
 */
package com.solnevel.ios13.fragment;

import static android.provider.CallLog.Calls.INCOMING_TYPE;
import static android.provider.CallLog.Calls.MISSED_TYPE;
import static android.provider.CallLog.Calls.OUTGOING_TYPE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnevel.ios13.MainActivity;
import com.solnevel.ios13.R;
import com.solnevel.ios13.TestHost;
import com.solnevel.ios13.f.CallRecord;
import com.solnevel.ios13.ui.activity.DetailCallLogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import host.providers.CallLogProvider;

@RunWith(RobolectricTestRunner.class)
public class RecentsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The time h:m on the day daysAgo days before today. */
    static long at(int daysAgo, int h, int m) {
        // The day is moved first and the clock fields set afterwards, with seconds and
        // milliseconds zeroed. Calls made at the same h:m therefore get equal times in the default
        // time zone.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Opens the app on the recents tab with its permissions granted. */
    static MainActivity openRecents() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted on the shadow application before the activity is built, so the
        // list can read calls and contacts during setup.
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG",
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static View row(MainActivity activity, int pos) {
        RecyclerView list = activity.findViewById(R.id.lvCallLogs);
        // Without a measure and layout pass, RecyclerView binds no holders and the lookup below
        // returns null. 8000 pixels is tall enough for every row these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int count(MainActivity activity) {
        // The count includes the leading item at position 0.
        return ((RecyclerView) activity.findViewById(R.id.lvCallLogs)).getAdapter().getItemCount();
    }

    private List<Long> callIds() {
        List<Long> ids = new ArrayList<>();
        // Ordering by _id makes the ids come back in the order the calls were added. Column 0 of
        // each row is collected.
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "_id")) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    @Test
    public void rowsDialOpenDetailAndDeleteTheirOwnCalls() throws Exception {
        TestHost.register();
        // Only Ann is a saved contact. The other callers exist only as names on their calls.
        TestHost.addContact("Ann", "5550101", null, null);
        long ann = TestHost.addCall("Ann", "5550101", INCOMING_TYPE, at(0, 14, 5), 125);
        // Two missed calls from one number on one day share a row, and the row carries the newer
        // call's id, m1.
        long m1 = TestHost.addCall(null, "5550202", MISSED_TYPE, at(0, 9, 0), 0);
        TestHost.addCall(null, "5550202", MISSED_TYPE, at(0, 8, 0), 0);
        long bob = TestHost.addCall("Bob", "5550303", OUTGOING_TYPE, at(1, 10, 0), 60);
        long cy = TestHost.addCall("Cy", "5550404", INCOMING_TYPE, at(2, 10, 0), 60);
        MainActivity activity = openRecents();

        // Row 1 is Ann's call, and tapping rlContact dials her number.
        row(activity, 1).findViewById(R.id.rlContact).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.CALL", dial.getAction());
        assertEquals("tel:5550101", dial.getDataString());

        // rlInfo sends a CallRecord under "key_call_history" whose id is that of the group's
        // newest call.
        row(activity, 2).findViewById(R.id.rlInfo).performClick();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailCallLogActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(m1, ((CallRecord) info.getSerializableExtra("key_call_history")).getCallId());

        // deleting the grouped missed row removes both of its calls
        row(activity, 2).findViewById(R.id.delete).performClick();
        // Both grouped missed calls are removed. The 4 items are the leading item plus Ann, Bob
        // and Cy.
        assertEquals(List.of(ann, bob, cy), callIds());
        assertEquals(4, count(activity));
        // the rows below it now act on their own calls
        row(activity, 2).findViewById(R.id.rlContact).performClick();
        assertEquals("tel:5550303", shadowOf(app).getNextStartedActivity().getDataString());
        // Deleting Bob's row removes only his call, and Cy moves up to position 2.
        row(activity, 2).findViewById(R.id.delete).performClick();
        assertEquals(List.of(ann, cy), callIds());
        assertEquals("Cy", text(row(activity, 2), R.id.tvNameTitle));
        row(activity, 2).findViewById(R.id.delete).performClick();
        assertEquals(List.of(ann), callIds());
        // Only Ann's call is left, so the count is the leading item plus her row.
        assertEquals(2, count(activity));
    }

    @Test
    public void callsOfOneNameNumberDayAndTypeShareARow() throws Exception {
        TestHost.register();
        // The missed calls at 9:00 and 8:07 from 5550202 share a row with count (2). The incoming
        // call at 8:30 from that number gets its own row because its type differs. Bob's two
        // outgoing calls yesterday share a row.
        TestHost.addCall("Ann", "5550101", INCOMING_TYPE, at(0, 14, 5), 125);
        TestHost.addCall(null, "5550202", MISSED_TYPE, at(0, 9, 0), 0);
        TestHost.addCall(null, "5550202", INCOMING_TYPE, at(0, 8, 30), 3725);
        TestHost.addCall(null, "5550202", MISSED_TYPE, at(0, 8, 7), 0);
        TestHost.addCall("Bob", "5550303", OUTGOING_TYPE, at(1, 10, 0), 60);
        TestHost.addCall("Bob", "5550303", OUTGOING_TYPE, at(1, 9, 0), 60);
        // The missed call 10 days back gets its own row. The call 40 days back is not counted: 6
        // items are the leading item plus five rows.
        TestHost.addCall(null, "5550202", MISSED_TYPE, at(10, 10, 0), 0);
        TestHost.addCall(null, "5550505", INCOMING_TYPE, at(40, 10, 0), 10);
        MainActivity activity = openRecents();
        assertEquals(6, count(activity));

        View ann = row(activity, 1);
        // 125 s is shown as "2min 5s". A call with a name shows "mobile", and a single call leaves
        // the count blank.
        assertEquals("Ann|mobile|14:05||2min 5s", texts(ann));
        // Rows for today hide the day label. Times use the hour without a leading zero, as in
        // 9:00.
        assertEquals(View.GONE, ann.findViewById(R.id.tvDay).getVisibility());
        assertEquals(View.INVISIBLE, ann.findViewById(R.id.tvIndex).getVisibility());
        assertEquals(View.INVISIBLE, ann.findViewById(R.id.ivAvatarInCall).getVisibility());
        View missed = row(activity, 2);
        assertEquals("5550202|unknown|9:00|(2)|", texts(missed));
        // Missed rows have a red title and no duration.
        assertEquals(Color.RED, ((TextView) missed.findViewById(R.id.tvNameTitle)).getCurrentTextColor());
        assertEquals(View.GONE, missed.findViewById(R.id.tvDuration).getVisibility());
        // 3725 s is 1 h 2 min 5 s, shown as "01:02:05". The incoming call from the same number
        // keeps a black title.
        assertEquals("5550202|unknown|8:30||01:02:05", texts(row(activity, 3)));
        assertEquals(Color.BLACK, ((TextView) row(activity, 3).findViewById(R.id.tvNameTitle)).getCurrentTextColor());
        View bob = row(activity, 4);
        assertEquals("Bob|mobile|10:00|(2)|1min 0s", texts(bob));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.ivAvatarInCall).getVisibility());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        boolean sameYear = yesterday.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        // Yesterday's label reads "Yesterday" only when yesterday falls in the current year;
        // otherwise it uses the "MMM d" form.
        assertEquals(sameYear ? "Yesterday" : day(yesterday.getTimeInMillis()), text(bob, R.id.tvDay));
        assertEquals(day(at(10, 10, 0)), text(row(activity, 5), R.id.tvDay));

        // The Missed tab counts the leading item, the grouped missed row from today and the missed
        // row from 10 days back.
        activity.findViewById(R.id.tvTabMissedCall).performClick();
        assertEquals(3, count(activity));
        assertEquals("(2)", text(row(activity, 1), R.id.tvIndex));
        assertEquals(day(at(10, 10, 0)), text(row(activity, 2), R.id.tvDay));
        activity.findViewById(R.id.tvTabAll).performClick();
        assertEquals(6, count(activity));
        // a missed row deleted on Missed is gone from All too
        activity.findViewById(R.id.tvTabMissedCall).performClick();
        row(activity, 1).findViewById(R.id.delete).performClick();
        activity.findViewById(R.id.tvTabAll).performClick();
        // All now has 6 − 1 = 5 items, and the incoming call at 8:30 moves up to position 2.
        assertEquals(5, count(activity));
        assertEquals("5550202|unknown|8:30||01:02:05", texts(row(activity, 2)));
    }

    /** Call log whose deletes fail. */
    public static class FailingCallLog extends CallLogProvider {
        /**
         * Every delete throws SecurityException, so each delete the screen attempts fails.
         */
        @Override
        public int delete(android.net.Uri uri, String selection, String[] selectionArgs) {
            throw new SecurityException("denied");
        }
    }

    @Test
    public void aFailedDeleteToastsAndKeepsTheRow() {
        TestHost.register();
        // Registers the failing provider for the "call_log" authority in this test.
        Robolectric.setupContentProvider(FailingCallLog.class, "call_log");
        TestHost.addCall(null, "5550202", MISSED_TYPE, at(0, 9, 0), 0);
        MainActivity activity = openRecents();
        row(activity, 1).findViewById(R.id.delete).performClick();
        // On All, a failed delete shows this toast.
        assertEquals("Could not delete the call log", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.tvTabMissedCall).performClick();
        row(activity, 1).findViewById(R.id.delete).performClick();
        // On Missed, a failed delete shows a different toast.
        assertEquals("Could not delete the missed call", ShadowToast.getTextOfLatestToast());
        // The row stays, so the count is the leading item plus one row, and the call is still in
        // the log.
        assertEquals(2, count(activity));
        assertEquals(1, callIds().size());
    }

    private static String day(long time) {
        // Uses the same "MMM d" pattern in the default locale that the list uses for older days.
        return new SimpleDateFormat("MMM d", Locale.getDefault()).format(time);
    }

    private static String texts(View row) {
        // tvIndex text is included only when it is visible, because a hidden index view can still
        // hold text.
        return text(row, R.id.tvNameTitle) + "|" + text(row, R.id.tvMobile) + "|" + text(row, R.id.tvTime)
                + "|" + (row.findViewById(R.id.tvIndex).getVisibility() == View.VISIBLE ? text(row, R.id.tvIndex) : "")
                + "|" + text(row, R.id.tvDuration);
    }
}
