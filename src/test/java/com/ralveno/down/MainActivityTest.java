/*
 * Drives MainActivity under Robolectric the way a user would: clicking the menu, typing into the
 * new-countdown dialog, long-pressing and swiping rows, and stopping the activity. Countdowns are
 * stored directly with TestApp.save or saveBound. After each action, finishTasks runs the app's
 * AsyncTasks and main-thread messages, so the list and the widgets show the result before the
 * asserts. tearDown lets row animations end so they cannot stall the next test.
 */
package com.ralveno.down;

import static com.ralveno.down.TestApp.finishTasks;
import static com.ralveno.down.TestApp.save;
import static com.ralveno.down.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.ralveno.down.Database.DatabaseUtilities;
import com.ralveno.down.Models.Countdown;

import de.timroes.android.listview.EnhancedListView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the main screen does, driven through MainActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestApp.endAnimations();
    }

    @Test
    public void mainListShowsEverySavedCountdown() throws Exception {
        save(1, "Trip", 240);
        save(2, "Exam", -72);
        ListView list = startList();
        // getChildCount counts only rows that are laid out, so both rows must fit on screen. 240
        // hours gives 10 days to go, and -72 hours gives 3 days ago.
        assertEquals(2, list.getChildCount());
        assertRow(list.getChildAt(0), "Trip", "10", "days to go");
        assertRow(list.getChildAt(1), "Exam", "3", "days ago");
    }

    @Test
    public void newCountdownIsSavedAndListed() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        DialogFragment dialog = openNewCountdown(activity);
        View view = dialog.getView();
        AutoCompleteTextView name = view.findViewById(R.id.fragment_dialog_new_countdown_name);
        String[] suggestions = context.getResources().getStringArray(R.array.fragment_dialog_new_countdown_autocomplete);
        // The name field offers every entry of the autocomplete array, in the array's order.
        assertEquals(suggestions.length, name.getAdapter().getCount());
        assertEquals(suggestions[0], name.getAdapter().getItem(0));
        // Before a date is picked, the preview shows today's date.
        assertEquals(Countdown.getFormattedDateString(new Date()), text(view, R.id.fragment_dialog_new_countdown_preview));
        // The assertion below expects the new guid to be at least this millisecond count.
        long before = System.currentTimeMillis();
        name.setText("Party");
        view.findViewById(R.id.fragment_dialog_new_countdown_save).performClick();
        finishTasks();
        // Saving clears the name field and dismisses the dialog.
        assertEquals("", name.getText().toString());
        assertFalse(dialog.isAdded());
        List<Countdown> saved = DatabaseUtilities.getAllCountdowns(context);
        assertEquals(1, saved.size());
        assertEquals("Party", saved.get(0).getName());
        assertTrue(saved.get(0).getGuid() >= before);
        ListView list = activity.findViewById(R.id.fragment_countdowns_list);
        // The list already shows the new row, with no restart of the activity.
        assertEquals("Party", text(list.getChildAt(0), R.id.list_countdown_item_name));
    }

    @Test
    public void cancelClosesTheDialogWithNothingSaved() throws Exception {
        DialogFragment dialog = openNewCountdown(Robolectric.setupActivity(MainActivity.class));
        ((TextView) dialog.getView().findViewById(R.id.fragment_dialog_new_countdown_name)).setText("Nope");
        dialog.getView().findViewById(R.id.fragment_dialog_new_countdown_cancel).performClick();
        finishTasks();
        assertFalse(dialog.isAdded());
        assertTrue(DatabaseUtilities.getAllCountdowns(context).isEmpty());
    }

    @Test
    public void pickedDateIsPreviewedAndSaved() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View view = openNewCountdown(activity).getView();
        view.findViewById(R.id.fragment_dialog_new_countdown_set_date).performClick();
        finishTasks();
        // The date picker is found by the tag the dialog shows it under.
        CalendarDatePickerDialog picker = (CalendarDatePickerDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("CalendarDatePickerDialog");
        // Months are zero-based here, so 6 is July, as the preview and the Calendar.MONTH check
        // below confirm.
        picker.onDayOfMonthSelected(2031, 6, 20);
        // Done hands the date back to the new-countdown dialog, whose preview changes at once; no
        // tasks run before the check.
        picker.getView().findViewById(com.doomonafireball.betterpickers.R.id.done).performClick();
        assertEquals("Jul 20, 2031", text(view, R.id.fragment_dialog_new_countdown_preview));
        view.findViewById(R.id.fragment_dialog_new_countdown_save).performClick();
        finishTasks();
        Calendar saved = Calendar.getInstance();
        saved.setTime(DatabaseUtilities.getAllCountdowns(context).get(0).getDate());
        assertEquals(2031, saved.get(Calendar.YEAR));
        assertEquals(6, saved.get(Calendar.MONTH));
        assertEquals(20, saved.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void longPressEditsTheCountdownAndItsWidget() throws Exception {
        int widgetId = saveBound(5, "Trip", 240);
        ListView list = startList();
        // The list's long-click listener is called directly for row 0, as a long press would call
        // it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        finishTasks();
        MainActivity activity = (MainActivity) list.getContext();
        View view = activity.getSupportFragmentManager().findFragmentByTag("NewCountdownFragment").getView();
        // The same dialog opens in edit mode, with the edit title and the stored name filled in.
        assertEquals("Edit countdown", text(view, R.id.fragment_dialog_new_countdown_dialog_title));
        TextView name = view.findViewById(R.id.fragment_dialog_new_countdown_name);
        assertEquals("Trip", name.getText().toString());
        name.setText("Holiday");
        view.findViewById(R.id.fragment_dialog_new_countdown_save).performClick();
        finishTasks();
        assertEquals("Holiday", DatabaseUtilities.getCountdown(context, 5).getName());
        // Saving an edit replaces the record under guid 5 instead of adding a second one.
        assertEquals(1, DatabaseUtilities.getAllCountdowns(context).size());
        assertRow(list.getChildAt(0), "Holiday", "10", "days to go");
        // The bound widget redraws with the new name and the same day count.
        assertEquals("Holiday", text(TestApp.widgetView(widgetId), R.id.appwidget_name));
        assertEquals("10", text(TestApp.widgetView(widgetId), R.id.appwidget_days_remaining));
    }

    @Test
    public void swipedCountdownIsDeletedOnPauseUnlessUndone() throws Exception {
        int widgetId = saveBound(7, "Bound", 96);
        save(8, "Kept", 120);
        // A controller is used instead of setupActivity so the test can pause, stop and destroy
        // the activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        finishTasks();
        EnhancedListView list = controller.get().findViewById(R.id.fragment_countdowns_list);
        // delete(0) removes the first row. Idling 500 ms lets its animation end before the count
        // is checked.
        list.delete(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, list.getCount());
        // The undo button is in the popup the list shows after a delete. Clicking it brings the
        // row back, so the count returns to 2.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(de.timroes.android.listview.R.id.undo).performClick();
        assertEquals(2, list.getCount());
        list.delete(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The pending delete is written to the store only when the activity pauses, so the record
        // stays stored until here.
        controller.pause().stop().destroy();
        finishTasks();
        List<Countdown> left = DatabaseUtilities.getAllCountdowns(context);
        assertEquals(1, left.size());
        assertEquals("Kept", left.get(0).getName());
        // The bound widget shows Deleted once its countdown is gone.
        assertEquals("Deleted", text(TestApp.widgetView(widgetId), R.id.appwidget_name));
    }

    @Test
    public void savedDataLastsAfterRestart() throws Exception {
        save(1, "Kept", 48);
        Countdown edited = save(2, "Old", 72);
        save(3, "Gone", 96);
        edited.setName("New");
        // The edit and the delete go straight to the store, before any activity exists.
        DatabaseUtilities.updateCountdown(context, edited);
        DatabaseUtilities.deleteCountdown(context, 3);
        // A full create-to-destroy cycle runs between the writes and the read, so the list must
        // load from storage.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        ListView list = startList();
        // Rows keep the order they were saved in, Kept then New, and Gone is absent.
        assertEquals(2, list.getCount());
        assertEquals("Kept", text(list.getChildAt(0), R.id.list_countdown_item_name));
        assertEquals("New", text(list.getChildAt(1), R.id.list_countdown_item_name));
    }

    private static ListView startList() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The list's load must finish before the list is returned.
        finishTasks();
        return activity.findViewById(R.id.fragment_countdowns_list);
    }

    private static DialogFragment openNewCountdown(MainActivity activity) throws InterruptedException {
        // Pending tasks run before the menu click and again after it, so the dialog is showing and
        // can be found by its tag.
        finishTasks();
        shadowOf(activity).clickMenuItem(R.id.action_new);
        finishTasks();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NewCountdownFragment");
    }

    /** A countdown shown by a placed widget. */
    private int saveBound(long guid, String name, long hours) throws InterruptedException {
        // The widget is placed first, so its id exists before the countdown is stored bound to it.
        int widgetId = TestApp.newWidget();
        Countdown countdown = TestApp.countdown(guid, name, hours);
        countdown.setAppWidgetId(widgetId);
        DatabaseUtilities.saveCountdown(context, countdown);
        return widgetId;
    }

    /**
     * Also used by CountdownRulesTest. Each argument is compared with the text of one view in the
     * row.
     */
    static void assertRow(View row, String name, String days, String label) {
        assertEquals(name, text(row, R.id.list_countdown_item_name));
        assertEquals(days, text(row, R.id.list_countdown_item_days_remaining));
        assertEquals(label, text(row, R.id.list_countdown_item_days_label));
    }
}
