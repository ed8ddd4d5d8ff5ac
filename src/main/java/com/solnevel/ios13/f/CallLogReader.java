/*
 * Reads and deletes Android call-log rows through a ContentResolver and turns each row into a
 * CallRecord. The two list queries get rows newest first and fold calls with the same name,
 * number, day and type into one record. Each fold raises the record's count and adds the merged
 * row's id to it. Every query reads columns by their index in projection, so that array's order
 * fixes the cursor positions.
 */
package com.solnevel.ios13.f;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CallLogReader {

    private ContentResolver resolver;
    /**
     * The column order here is the index order used by every cursor.getX call below: 0 id, 1 name,
     * 2 number, 3 type, 4 date, 5 duration.
     */
    private static final String[] projection = {
            CallLog.Calls._ID,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION
    };

    public CallLogReader(ContentResolver contentResolver) {
        this.resolver = contentResolver;
    }

    /**
     * Deletes the call-log rows whose _ID is in ids, using one bound "?" per id. Returns the
     * deleted row count, or -1 if any exception is thrown.
     */
    public int deleteCalls(List<String> ids) {
        try {
            // The placeholders keep the ids as bound arguments. An empty list yields the clause
            // _ID IN ().
            List<String> inList = new ArrayList<>();
            for (String id : ids) {
                inList.add("?");
            }
            String where = CallLog.Calls._ID + " IN (" + TextUtils.join(",", inList) + ")";

            return resolver.delete(CallLog.Calls.CONTENT_URI, where, ids.toArray(new String[0]));
        } catch (Exception ex) {
            return -1;
        }
    }

    // All calls of the last month, grouped per day
    public List<CallRecord> getRecentCalls() {

        Calendar calendar = Calendar.getInstance();
        // This goes back one calendar month from now, so the span is 28 to 31 days depending on
        // the month.
        calendar.add(Calendar.MONTH, -1);
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, projection, CallLog.Calls.DATE + " > ? ",
                new String[]{String.valueOf(calendar.getTimeInMillis())}, CallLog.Calls.DATE + " DESC");
        List<CallRecord> recentCalls = new ArrayList<>();
        if (cursor != null) {
            // This is the index in recentCalls of the first record of the day being read. Rows
            // arrive newest first, so one day's records sit together and the search can start here
            // instead of at 0.
            int dayStartIndex = 0;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String number = cursor.getString(2);
                int type = cursor.getInt(3);
                long date = cursor.getLong(4);
                int duration = cursor.getInt(5);
                CallRecord record = new CallRecord(id, name, number, type, date, duration);
                record.buildKeys();
                boolean isFound = false;
                if (recentCalls.size() != 0) {

                    for (int i = dayStartIndex; i < recentCalls.size(); i++) {
                        // key holds name, number, day and type, so only a same-day call of the
                        // same kind matches.
                        if (recentCalls.get(i).key.equals(record.key)) {
                            recentCalls.get(i).incrementCount();
                            // The merged row's id is stored here. The group's first call keeps its
                            // own id in callId and is not in names.
                            recentCalls.get(i).addName(String.valueOf(record.getCallId()));
                            isFound = true;
                            break;
                        }
                    }
                    CallRecord lastRecord = recentCalls.get(recentCalls.size() - 1);
                    // A new day starts where this record is about to be appended. The search above
                    // can't match across days, because key contains the day.
                    if (!record.dayKey.equals(lastRecord.dayKey)) {
                        dayStartIndex = recentCalls.size();
                    }
                    // Rows that were merged are never added themselves. Example: three missed
                    // calls from one number on one day give one record with count 3, holding the
                    // second and third call ids in names.
                    if (isFound) {
                        continue;
                    }
                }
                recentCalls.add(record);
            }
            cursor.close();
        }
        return recentCalls;
    }

    // New missed calls of the last hour
    public ArrayList<CallRecord> getNewMissedCalls() {

        ArrayList<CallRecord> recentCalls = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, -1);
        // Type 3 is CallLog.Calls.MISSED_TYPE, and new = 1 keeps only rows still flagged new. The
        // cutoff time is written into the string rather than bound as an argument.
        String selection = "new = 1 AND type = 3 AND date > " + calendar.getTimeInMillis() + " ";

        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, projection, selection,
                null, CallLog.Calls.DATE + " DESC");
        if (cursor != null) {
            // This uses the same per-day grouping as getRecentCalls. Within one hour, only calls
            // on either side of midnight can span two days.
            int dayStartIndex = 0;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String number = cursor.getString(2);
                int type = cursor.getInt(3);
                long date = cursor.getLong(4);
                int duration = cursor.getInt(5);
                CallRecord record = new CallRecord(id, name, number, type, date, duration);
                record.buildKeys();
                boolean isFound = false;
                if (recentCalls.size() != 0) {

                    for (int i = dayStartIndex; i < recentCalls.size(); i++) {
                        if (recentCalls.get(i).key.equals(record.key)) {
                            recentCalls.get(i).incrementCount();
                            recentCalls.get(i).addName(String.valueOf(record.getCallId()));
                            isFound = true;
                            break;
                        }
                    }
                    CallRecord lastRecord = recentCalls.get(recentCalls.size() - 1);
                    if (!record.dayKey.equals(lastRecord.dayKey)) {
                        dayStartIndex = recentCalls.size();
                    }
                    if (isFound) {
                        continue;
                    }
                }
                recentCalls.add(record);
            }
            cursor.close();
        }
        return recentCalls;
    }

    // Last call
    public CallRecord getLastCall() {
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, projection, null,
                null, CallLog.Calls.DATE + " DESC");
        // The result stays null when the cursor is null or the log is empty.
        CallRecord call = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String number = cursor.getString(2);
                int type = cursor.getInt(3);
                long date = cursor.getLong(4);
                int duration = cursor.getInt(5);
                // Only the newest row is read. buildKeys is not called, so key and dayKey stay
                // empty.
                call = new CallRecord(id, name, number, type, date, duration);
                break;
            }
            cursor.close();
        }
        return call;
    }
}
