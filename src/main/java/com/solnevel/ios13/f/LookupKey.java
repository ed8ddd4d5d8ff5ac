package com.solnevel.ios13.f;

import java.io.Serializable;

/**
 * A call recording, read from its file name "number_year-month-day_hour-minute". path is the
 * recording file's path.
 */
public class LookupKey implements Serializable {

    private String hour;
    private String minute;
    private String path;


    private String day;
    private String number;
    private String year;
    private String month;

    public LookupKey(String key, String path, long time) {
        this.path = path;
        // Expects three "_" parts, the second with three "-" parts and the third with two.
        // Anything shorter throws ArrayIndexOutOfBoundsException. Example: "a_b-c-d_e-f" gives
        // number a, year b, month c, day d, hour e and minute f.
        String[] keys = key.split("_");
        this.number = keys[0];
        this.year = keys[1].split("-")[0];
        this.month = keys[1].split("-")[1];
        this.day = keys[1].split("-")[2];
        this.hour = keys[2].split("-")[0];
        this.minute = keys[2].split("-")[1];
    }


    public String getDay() {
        return day;
    }

    public String getPath() {
        return path;
    }

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }

    public String getMonth() {
        return month;
    }

    public String getNumber() {
        return number;
    }

    public String getYear() {
        return year;
    }
}
