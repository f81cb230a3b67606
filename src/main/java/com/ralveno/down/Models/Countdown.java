/*
 * Holds one countdown: a database id, a name, a target date and the id of the home-screen widget
 * showing it, with -1 meaning none. The day and hour counts are computed from the current clock on
 * each call, so repeated calls can differ. Parcel support turns the whole object into a single
 * JSON string with Gson and reads it back the same way, so both directions must share the date
 * format.
 */
package com.ralveno.down.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

public class Countdown implements Parcelable {
    private long guid;
    private String name;
    private Date date;
    /**
     * -1 marks a countdown not bound to any widget; the list filter and widget deletion both rely
     * on that value.
     */
    private int AppWidgetId = -1;

    public static final String COUNTDOWN_KEY = "COUNTDONW_KEY";
    /** Gson's default date format drops the milliseconds; this one keeps the date whole. */
    private static final String PARCEL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Reads exactly one string from the parcel, mirroring writeToParcel.
     */
    public static Countdown getInstance(Parcel in) {
        Gson gson = new GsonBuilder().setDateFormat(PARCEL_DATE_FORMAT).create();
        Countdown countdownReturn = gson.fromJson(in.readString(),
                Countdown.class);
        return countdownReturn;
    }

    public int getAppWidgetId() {
        return AppWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
        AppWidgetId = appWidgetId;
    }



    public long getGuid() {
        return guid;
    }

    public void setGuid(long id) {
        this.guid = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getDaysRemaining() {
        final double HOURS_IN_DAY = 24;
        final double MINUTES_IN_HOUR = 60;
        final double SECONDS_IN_MINUTE = 60;
        final double MILLIS_IN_SECONDS = 1000;

        DateTime dateNow = DateTime.now();
        DateTime dateC = new DateTime(date.getTime());
        // Milliseconds to the target are divided by 86,400,000 ms per day, and past dates give
        // negatives. Math.round rounds halves up, so 36 hours ahead gives 1.5 and returns 2, while
        // 36 hours ago gives -1.5 and returns -1.
        double res = (dateC.getMillis() - dateNow.getMillis()) / (HOURS_IN_DAY * MINUTES_IN_HOUR * SECONDS_IN_MINUTE * MILLIS_IN_SECONDS);
        int resRound = (int)Math.round(res);
        return resRound;
    }

    public Integer getHoursRemaining() {
        final double MINUTES_IN_HOUR = 60;
        final double SECONDS_IN_MINUTE = 60;
        final double MILLIS_IN_SECONDS = 1000;

        DateTime dateNow = DateTime.now();
        DateTime dateC = new DateTime(date.getTime());
        // Same approach with 3,600,000 ms per hour; 90 minutes ahead gives 1.5 and returns 2.
        double res = (dateC.getMillis() - dateNow.getMillis()) / (MINUTES_IN_HOUR * SECONDS_IN_MINUTE * MILLIS_IN_SECONDS);
        int resRound = (int)Math.round(res);
        return resRound;
    }

    public static String getFormattedDateString(Date d) {
        // Uses the device's default locale: abbreviated month, unpadded day, four-digit year.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d, yyyy");
        return dateFormatter.format(d);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        public Countdown createFromParcel(Parcel source) {
            return Countdown.getInstance(source);
        }

        public Countdown[] newArray(int size) {
            return new Countdown[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must use the same date pattern as getInstance so the date parses back intact.
        Gson gson = new GsonBuilder().setDateFormat(PARCEL_DATE_FORMAT).create();
        String jsonReturn = gson.toJson(this, Countdown.class);
        dest.writeString(jsonReturn);
    }
}
