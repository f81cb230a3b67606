package com.ralveno.down.Widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralveno.down.Database.DatabaseUtilities;
import com.ralveno.down.Lists.CountdownAdapter;
import com.ralveno.down.Models.Countdown;
import com.ralveno.down.R;

/**
 * Opened by the widget host when a widget is placed. It lists countdowns not yet bound to any
 * widget.
 */
public class CountdownWidgetConfigureActivity extends Activity {

    private static final String PREFS_NAME = "com.ralveno.down.Widget.CountdownWidget";
    private static final String PREF_PREFIX_KEY = "appwidget_";
    private static final String TAG = CountdownWidgetConfigureActivity.class.getSimpleName();
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        // Set the view layout resource to use.
        setContentView(R.layout.countdown_widget_configure);

        // Find the list of countdowns
        final ListView list = (ListView) findViewById(R.id.countdowns_widget_configure_list);
        // The extra argument selects the widget query, and filter drops any countdown that already
        // has a widget id.
        final CountdownAdapter adapter = new CountdownAdapter(this, true);
        adapter.filter();
        list.setAdapter(adapter);

        list.setEmptyView(findViewById(android.R.id.empty));

        // When a countdown is clicked, store its guid for this widget
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Context context = CountdownWidgetConfigureActivity.this;
                final Long countdownId = adapter.getItem(i).getGuid();
                // The guid must be saved before updateAppWidget, whose task reads it back to find
                // the countdown.
                saveCountdownGuidPref(context, mAppWidgetId, countdownId);

                // It is the responsibility of the configuration activity to update the app widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // This returns at once; the widget finishes drawing after the activity finishes.
                CountdownWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                // The host expects the same id it sent, or it does not treat placement as done.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The click listener reads mAppWidgetId when a click happens, so it gets the value set
            // here.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The result is still RESULT_CANCELED here, so the host drops the widget.
            finish();
        }
    }

    // Write the countdown guid to the SharedPreferences object for this widget
    static void saveCountdownGuidPref(Context context, int appWidgetId, long countdownId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // The key is the prefix plus the widget id. commit writes synchronously, so the update
        // that follows can read the value.
        prefs.putLong(PREF_PREFIX_KEY + appWidgetId, countdownId);
        prefs.commit();
    }

    // Read the countdown guid from the SharedPreferences object for this widget.
    // If there is no preference saved, return 0
    static long getCountdownGuidPref(Context context, int appWidgetId) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 means no guid is stored for this widget.
        long countdownId = prefs.getLong(PREF_PREFIX_KEY + appWidgetId, 0);
        return countdownId;
    }

    static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.commit();
    }

    static void deleteCountdownGuidPref(final Context context, final int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.commit();

        // Update db
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // A blank Countdown whose only set field is AppWidgetId -1 is passed along with
                // the widget id that is being removed.
                Countdown countdownToUpdate = new Countdown();
                countdownToUpdate.setAppWidgetId(-1);
                DatabaseUtilities.updateCountdown(context, appWidgetId, countdownToUpdate);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.v(TAG, "Deleted widget and corresponding AppWidgetId");
                super.onPostExecute(aVoid);
            }
        }.execute();
    }
}
