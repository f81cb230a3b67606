/*
 * Static helpers the tests share. finishTasks waits for the serial AsyncTask queue to empty and
 * then idles the main looper. It repeats this so that tasks started from onPostExecute also
 * finish. countdown and save build and store records dated relative to now. newWidget and
 * widgetView use Robolectric's AppWidgetManager shadow to place widgets and read back what they
 * show.
 */
package com.ralveno.down;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralveno.down.Database.DatabaseUtilities;
import com.ralveno.down.Models.Countdown;
import com.ralveno.down.Widget.CountdownWidget;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app's AsyncTasks run to their end, countdowns, widgets and texts. */
public final class TestApp {
    /**
     * One hour in milliseconds. countdown multiplies hoursFromNow by it.
     */
    public static final long HOUR = 60L * 60 * 1000;

    /** Runs the queued AsyncTasks and their onPostExecute, and those that these start. */
    public static void finishTasks() throws InterruptedException {
        // Each round covers one link of a chain (background task, posted result, next task), so
        // chains longer than four links are not fully drained.
        for (int i = 0; i < 4; i++) {
            CountDownLatch drained = new CountDownLatch(1);
            // The serial executor runs jobs in order, so this latch opens only after every task
            // queued before it has run its background part.
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            // The wait is capped at 20 seconds and its result is ignored, so a stuck task lets the
            // loop go on.
            drained.await(20, TimeUnit.SECONDS);
            // Runs the onPostExecute messages the finished tasks posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The list's row animations keep static state on the main thread: they must end within the
     * test that starts them, or later animations never get a frame.
     */
    public static void endAnimations() {
        // Two seconds of simulated main-looper time lets the row animations end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static Countdown countdown(long guid, String name, long hoursFromNow) {
        Countdown countdown = new Countdown();
        countdown.setGuid(guid);
        countdown.setName(name);
        // Negative hours give a past date; for example, -24 is one day ago.
        countdown.setDate(new Date(System.currentTimeMillis() + hoursFromNow * HOUR));
        return countdown;
    }

    public static Countdown save(long guid, String name, long hoursFromNow) {
        Countdown countdown = countdown(guid, name, hoursFromNow);
        DatabaseUtilities.saveCountdown(RuntimeEnvironment.getApplication(), countdown);
        return countdown;
    }

    /** Places a widget the way the host does; its first update runs to the end. */
    public static int newWidget() throws InterruptedException {
        int widgetId = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(CountdownWidget.class, R.layout.countdown_widget);
        finishTasks();
        return widgetId;
    }

    public static View widgetView(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
