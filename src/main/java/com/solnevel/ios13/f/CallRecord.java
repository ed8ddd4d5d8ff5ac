/*
 * Holds one call's fields, with its time as a Calendar, plus the grouping state that CallLogReader
 * fills. buildKeys sets the keys used for matching, and incrementCount and addName record calls
 * merged into this one. It also formats a day label and a duration text for display.
 */
package com.solnevel.ios13.f;

import android.content.Context;

import com.solnevel.ios13.R;
import com.solnevel.ios13.util.DateFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One call-log entry, or a group of same-day calls after grouping. count is the number of calls
 * in the group.
 */
public class CallRecord implements Serializable {
    
    private long callId;
    private String name;
    private String number;
    private int type;
    private int duration;
    public String key = "";
    String dayKey = "";
    public List<String> names = new ArrayList<>();
    private Calendar date;
    private int count = 1;

    public CallRecord(long callId, String name, String phoneNumber, int type, long date, int duration) {
        this.callId = callId;
        this.name = name;
        this.type = type;
        this.date = Calendar.getInstance();
        this.date.setTimeInMillis(date);
        this.number = phoneNumber;
        this.duration = duration;
    }

    private String pad(int i) {
        return i >= 10 ? String.valueOf(i) : "0" + i;
    }

    public String getDayLabel(Context context) {

        Calendar today = Calendar.getInstance();
        int currentYear = today.get(Calendar.YEAR);
        int currentDay = today.get(Calendar.DAY_OF_YEAR);
        int callYear = date.get(Calendar.YEAR);
        int callDay = date.get(Calendar.DAY_OF_YEAR);

        if (callYear == currentYear && callDay == currentDay) {
            // null marks a call from today.
            return null;
        }
        // This compares day-of-year within one year, so a call on the last day of the previous
        // year, seen on the first day of the new one, falls through to the formatted date.
        if (callYear == currentYear && callDay == currentDay - 1) {
            return context.getString(R.string.yesterday);
        }
        return DateFormatter.formatDate(date.getTime(), "MMM d", Locale.getDefault());
    }

    void incrementCount() {
        count += 1;
    }


    public void addName(String callId) {
        names.add(callId);
    }

    public Calendar getDate() {
        return date;
    }

    public String getDurationText() {
        int hrs = duration / 3600;
        int mins = (duration - hrs * 3600) / 60;
        int secs = (duration - hrs * 3600 - mins * 60);
        // Example: 3725 s gives 1 h, 2 min and 5 s, so 01:02:05. 125 s gives 2min 5s.
        return hrs > 0 ? pad(hrs) + ":" + pad(mins) + ":" + pad(secs) : mins + "min " + secs + "s";
    }

    public long getCallId() {
        return callId;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    void buildKeys() {
        // Example: a call on day-of-year 45 gets a dayKey of the year, an underscore and 45. A
        // null name shows up as null inside key, so unnamed calls from one number still match each
        // other.
        dayKey = date.get(Calendar.YEAR) + "_" + date.get(Calendar.DAY_OF_YEAR);
        key = name + "_" + number + "_" + dayKey + "_" + type;
    }
}
