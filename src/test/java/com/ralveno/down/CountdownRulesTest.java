/*
 * Checks how a countdown's date becomes the day count and the label in a list row. It also checks
 * how getDaysRemaining rounds, and that a Countdown comes back from a Parcel with every field set.
 * The rounding test fixes Joda's clock. tearDown puts the system clock back so later tests see
 * real time, and it lets the row animations finish.
 */
package com.ralveno.down;

import static com.ralveno.down.MainActivityTest.assertRow;
import static com.ralveno.down.TestApp.HOUR;
import static com.ralveno.down.TestApp.finishTasks;
import static com.ralveno.down.TestApp.save;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.view.View;
import android.widget.ListView;

import com.ralveno.down.Models.Countdown;

import java.util.Date;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the list and the widget rest on: the row's number and label, days and parcels. */
@RunWith(RobolectricTestRunner.class)
public class CountdownRulesTest {

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        TestApp.endAnimations();
    }

    @Test
    public void rowShowsNumberAndLabelForEachSideOfToday() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        finishTasks();
        // With no countdowns stored, the list's empty view is visible.
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());

        // A countdown with an empty name shows its formatted date where the name would be.
        Countdown unnamed = save(1, "", -24);
        save(2, "Yesterday", -24);
        save(3, "Now", 0);
        save(4, "Tomorrow", 24);
        save(5, "Waiting FOREVER", 24 * 9);
        // A fresh activity loads the list again, now with the five countdowns, in the order they
        // were saved.
        activity = Robolectric.setupActivity(MainActivity.class);
        finishTasks();
        ListView list = activity.findViewById(R.id.fragment_countdowns_list);
        assertRow(list.getAdapter().getView(0, null, list), Countdown.getFormattedDateString(unnamed.getDate()), "1", "day ago");
        assertRow(list.getAdapter().getView(1, null, list), "Yesterday", "1", "day ago");
        // Zero takes the plural label. Only a count of one takes the singular, as rows 0, 1 and 3
        // show.
        assertRow(list.getAdapter().getView(2, null, list), "Now", "0", "days to go");
        assertRow(list.getAdapter().getView(3, null, list), "Tomorrow", "1", "day to go");
        // Nine days ahead shows the infinity sign in place of a number, still with the to-go
        // label.
        assertRow(list.getAdapter().getView(4, null, list), "Waiting FOREVER", "\u221E", "days to go");
    }

    @Test
    public void daysRemainingRoundToTheNearestDay() {
        long now = new Date().getTime();
        DateTimeUtils.setCurrentMillisFixed(now);
        // 36 hours is 1.5 days and rounds up to 2. 11 hours is about 0.46 days and rounds to 0.
        assertEquals(2, (int) at(now + 36 * HOUR).getDaysRemaining());
        assertEquals(0, (int) at(now + 11 * HOUR).getDaysRemaining());
        // Past dates count negative. -36 hours is -1.5 and gives -1, while -37 hours is about
        // -1.54 and gives -2, so an exact half rounds up, toward zero.
        assertEquals(-1, (int) at(now - 36 * HOUR).getDaysRemaining());
        assertEquals(-2, (int) at(now - 37 * HOUR).getDaysRemaining());
    }

    @Test
    public void parcelBringsTheCountdownBackWhole() {
        // The trailing milliseconds show that the date keeps full precision through the parcel,
        // not only whole seconds.
        Countdown countdown = at(1800000000123L);
        countdown.setGuid(42);
        countdown.setName("Trip");
        countdown.setAppWidgetId(7);
        Parcel parcel = Parcel.obtain();
        countdown.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);
        Countdown back = (Countdown) Countdown.CREATOR.createFromParcel(parcel);
        assertEquals(42, back.getGuid());
        assertEquals("Trip", back.getName());
        assertEquals(7, back.getAppWidgetId());
        assertEquals(countdown.getDate(), back.getDate());
    }

    private static Countdown at(long millis) {
        Countdown countdown = new Countdown();
        countdown.setDate(new Date(millis));
        return countdown;
    }
}
