/*
 * Tests CountdownWidget and CountdownWidgetConfigureActivity together. A widget is bound by
 * storing a countdown's guid as a preference under the widget id and then updating the widget.
 * After the update, the store records that widget id on the countdown. The configure list offers
 * only countdowns that no widget holds. After each broadcast or update, finishTasks runs, and the
 * widget's text is read from the views Robolectric renders.
 */
package com.ralveno.down.Widget;

import static com.ralveno.down.TestApp.finishTasks;
import static com.ralveno.down.TestApp.newWidget;
import static com.ralveno.down.TestApp.save;
import static com.ralveno.down.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ralveno.down.Database.DatabaseUtilities;
import com.ralveno.down.Models.Countdown;
import com.ralveno.down.R;
import com.ralveno.down.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget: placing it through the configure screen, its updates and its removal. */
@RunWith(RobolectricTestRunner.class)
public class CountdownWidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void configureBindsTheTappedCountdownToTheWidget() throws Exception {
        // Countdown 1 is taken by another widget, so only Free is offered below.
        bind(newWidget(), save(1, "Taken", 48));
        save(2, "Free", 120);
        int widgetId = newWidget();
        Activity activity = configure(widgetId);
        ListView list = activity.findViewById(R.id.countdowns_widget_configure_list);
        assertEquals(1, list.getCount());
        // Tapping the one row binds Free to the new widget and closes the screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        finishTasks();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the widget id back to the host, as AppWidgetManager expects from a
        // configure activity.
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(widgetId, DatabaseUtilities.getCountdown(context, 2).getAppWidgetId());
        // 120 hours shows 5 days to go.
        assertWidget(widgetId, "Free", "5", "days to go");
    }

    @Test
    public void configureWithoutWidgetIdFinishesCancelled() {
        // The intent has no EXTRA_APPWIDGET_ID, so the screen finishes at once with
        // RESULT_CANCELED.
        Activity activity = Robolectric.setupActivity(CountdownWidgetConfigureActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void updateRedrawsEachWidgetFromItsCountdown() throws Exception {
        int kept = newWidget();
        int gone = newWidget();
        // Only the preference is set here. The countdown's own widget id is left for the update to
        // fill in, which the assertion below checks.
        CountdownWidgetConfigureActivity.saveCountdownGuidPref(context, kept, save(1, "", -72).getGuid());
        CountdownWidgetConfigureActivity.saveCountdownGuidPref(context, gone, save(2, "Gone", 96).getGuid());
        // Countdown 2 is removed while a widget's preference still holds its guid.
        DatabaseUtilities.deleteCountdown(context, 2);
        // The update broadcast goes to the provider class with both ids, as the host sends it.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, CountdownWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {kept, gone}));
        finishTasks();
        Countdown shown = DatabaseUtilities.getCountdown(context, 1);
        assertEquals(kept, shown.getAppWidgetId());
        // The empty name shows the formatted date instead, and -72 hours gives 3 days ago.
        assertWidget(kept, Countdown.getFormattedDateString(shown.getDate()), "3", "days ago");
        // A widget whose guid has no record shows Deleted, with an empty number and label.
        assertWidget(gone, "Deleted", "", "");
    }

    @Test
    public void removedWidgetUnbindsItsCountdown() throws Exception {
        int widgetId = newWidget();
        bind(widgetId, save(1, "Trip", 48));
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, CountdownWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finishTasks();
        // Deletion clears the preference, which then reads back as 0, and resets the countdown's
        // widget id to -1.
        assertEquals(0, CountdownWidgetConfigureActivity.getCountdownGuidPref(context, widgetId));
        assertEquals(-1, DatabaseUtilities.getCountdown(context, 1).getAppWidgetId());
        // The freed countdown is offered again to a new widget.
        ListView list = configure(newWidget()).findViewById(R.id.countdowns_widget_configure_list);
        assertEquals(1, list.getCount());
    }

    /** Binds as the configure screen does: the guid under the widget id, then a widget update. */
    private void bind(int widgetId, Countdown countdown) throws InterruptedException {
        CountdownWidgetConfigureActivity.saveCountdownGuidPref(context, widgetId, countdown.getGuid());
        // The static update is called directly. It is the same step the configure screen runs
        // after saving the preference.
        CountdownWidget.updateAppWidget(context, AppWidgetManager.getInstance(context), widgetId);
        finishTasks();
    }

    private Activity configure(int widgetId) throws InterruptedException {
        Intent intent = new Intent(context, CountdownWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(CountdownWidgetConfigureActivity.class, intent).setup().get();
        finishTasks();
        return activity;
    }

    /** The label's words, whatever the spacing between them. */
    private static void assertWidget(int widgetId, String name, String days, String label) {
        View view = TestApp.widgetView(widgetId);
        assertEquals(name, text(view, R.id.appwidget_name));
        assertEquals(days, text(view, R.id.appwidget_days_remaining));
        // Every run of whitespace becomes one space, so "days\nago" and "days  ago" both compare
        // as "days ago".
        assertEquals(label, text(view, R.id.appwidget_days_remaining_label).replaceAll("\\s+", " "));
    }
}
