/*
 * Renders home-screen widgets that each show one countdown's name and day count. A widget finds
 * its countdown through a per-widget guid stored by the configure activity, and updateAppWidget
 * also writes the widget id into that countdown's database row so the two stay linked. In
 * updateAppWidget, drawing happens in onPostExecute after a background database query.
 * updateAllWidgets and updateCertainWidget build their views synchronously instead. onDeleted
 * clears the stored guid and, through the configure activity, resets the widget id in the
 * database.
 */
package com.ralveno.down.Widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import com.ralveno.down.Database.DatabaseUtilities;
import com.ralveno.down.Models.Countdown;
import com.ralveno.down.R;

import java.util.ArrayList;

public class CountdownWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.v("", "Updating...");
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            // Each widget starts its own background task, so updates finish in no fixed order.
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.v("", "Received");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            // Both helpers remove the same preference key; the second also starts a task that
            // resets the stored widget id to -1 in the database.
            CountdownWidgetConfigureActivity.deleteTitlePref(context, appWidgetIds[i]);
            CountdownWidgetConfigureActivity.deleteCountdownGuidPref(context, appWidgetIds[i]);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager,
                                final int appWidgetId) {
        Log.v("", "Execution done..");
        new AsyncTask<Void, Void, Void>() {
            Countdown queriedCountdown;
            @Override
            protected Void doInBackground(Void... voids) {
                // Returns 0 when no guid was saved for this widget.
                long countdownGuid = CountdownWidgetConfigureActivity.getCountdownGuidPref(context, appWidgetId);
                queriedCountdown  = DatabaseUtilities.getCountdown(context, countdownGuid);
                // A missing countdown leaves the field null, which onPostExecute shows as the
                // deleted state. A found one is stamped with this widget id and saved, so the list
                // filter hides it from later configuration.
                if(queriedCountdown != null) {
                    Log.v("", "Setting as... " + appWidgetId);
                    queriedCountdown.setAppWidgetId(appWidgetId);
                    DatabaseUtilities.updateCountdown(context, queriedCountdown);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.countdown_widget);
                if(queriedCountdown == null) {
                    views.setTextViewText(R.id.appwidget_name, context.getString(R.string.countdown_widget_deleted));
                    views.setTextViewText(R.id.appwidget_days_remaining_label, "");
                    views.setTextViewText(R.id.appwidget_days_remaining, "");
                }
                else {
                    views.setTextViewText(R.id.appwidget_name, queriedCountdown.getName().equals("") ? Countdown.getFormattedDateString(queriedCountdown.getDate()) : queriedCountdown.getName());
                    // The count is shown as an absolute value and the sign only decides the label:
                    // for -4 the widget shows 4 with the ago text, while 0 counts as to go.
                    views.setTextViewText(R.id.appwidget_days_remaining, queriedCountdown.getDaysRemaining() >= 0 ? queriedCountdown.getDaysRemaining().toString() : "" + queriedCountdown.getDaysRemaining() * -1);
                    // The plural days string is always used here, formatted with a space and then
                    // followed by the to-go or ago text.
                    String labelText = context.getString(R.string.list_countdown_item_days, " ");
                    if (queriedCountdown.getDaysRemaining() >= 0)
                        labelText += context.getResources().getString(R.string.list_countdown_item_days_togo);
                    else labelText += context.getResources().getString(R.string.list_countdown_item_days_ago);
                    views.setTextViewText(R.id.appwidget_days_remaining_label, labelText);
                }
                // Runs after the views are filled, since the manager pushes the finished
                // RemoteViews to the widget host.
                appWidgetManager.updateAppWidget(appWidgetId, views);
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Shows the deleted state on every listed widget at once, sending the same RemoteViews to all
     * of them.
     */
    public static void updateAllWidgets(Context context, ArrayList<Integer> appWidgetIds) {
        Log.v("", "Updated certain widgets");
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        RemoteViews remoteViews;
        remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.countdown_widget);

        remoteViews.setTextViewText(R.id.appwidget_name, context.getString(R.string.countdown_widget_deleted));
        remoteViews.setTextViewText(R.id.appwidget_days_remaining, "");
        remoteViews.setTextViewText(R.id.appwidget_days_remaining_label, "");

        // The manager takes an int array, so the boxed ids are copied across; an empty list gives
        // an empty array.
        int[] idsArray = new int[appWidgetIds.size()];

        for(int i = 0; i < appWidgetIds.size(); i++)
            idsArray[i] = appWidgetIds.get(i);
        Log.v("", appWidgetIds.toString() + ": AppWidgetIds");
        appWidgetManager.updateAppWidget(idsArray, remoteViews);
    }

    /**
     * Draws synchronously on the caller's thread, using the widget id stored in the countdown; the
     * countdown needs a non-null name and date.
     */
    public static void updateCertainWidget(Context context, Countdown mCountdown) {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        RemoteViews remoteViews;
        remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.countdown_widget);

        remoteViews.setTextViewText(R.id.appwidget_name, mCountdown.getName().equals("") ? Countdown.getFormattedDateString(mCountdown.getDate()) : mCountdown.getName());
        // Same absolute-value rule as updateAppWidget: the sign only picks the label.
        remoteViews.setTextViewText(R.id.appwidget_days_remaining, mCountdown.getDaysRemaining() >= 0 ? mCountdown.getDaysRemaining().toString() : "" + mCountdown.getDaysRemaining() * -1);

        String labelText = context.getString(R.string.list_countdown_item_days, " ");
        if(mCountdown.getDaysRemaining() >= 0) labelText += context.getResources().getString(R.string.list_countdown_item_days_togo);
        else labelText += context.getResources().getString(R.string.list_countdown_item_days_ago);
        remoteViews.setTextViewText(R.id.appwidget_days_remaining_label, labelText);

        appWidgetManager.updateAppWidget(mCountdown.getAppWidgetId(), remoteViews);
    }
}
