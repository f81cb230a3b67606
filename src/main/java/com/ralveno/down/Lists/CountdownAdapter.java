/*
 * Supplies a list view with countdown rows, loading them from the database on a background task
 * and showing each as a name or date plus a day count. The constructor picks which query fills the
 * list, and until that task's onPostExecute swaps in the loaded list, getCount returns zero.
 * filter, remove and insert edit only the in-memory list, and update reloads it with the full
 * query. Each of these paths ends in notifyDataSetChanged so the view redraws. getView relies on
 * Countdown for the day count and the date formatting.
 */
package com.ralveno.down.Lists;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralveno.down.Database.DatabaseUtilities;
import com.ralveno.down.Models.Countdown;
import com.ralveno.down.R;

import java.util.ArrayList;
import java.util.List;

public class CountdownAdapter extends BaseAdapter {
    private String TAG = getClass().getSimpleName();
    List<Countdown> countdownList;
    Activity mActivity;
    /**
     * Any extra argument, whatever its value, selects the widget query; with none the adapter
     * shows all countdowns. The list starts empty so getCount and getView work before the load
     * finishes.
     */
    public CountdownAdapter(final Activity activity, Object... bFromDialog) {
        mActivity = activity;
        countdownList = new ArrayList<>();
        if(bFromDialog.length == 0) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Assigns a new list rather than adding to the existing one, so any insert,
                    // remove or filter done before the load completes is replaced.
                    countdownList = DatabaseUtilities.getAllCountdowns(mActivity);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the UI thread after the query, so the view redraws with the loaded
                    // rows.
                    notifyDataSetChanged();
                    super.onPostExecute(aVoid);
                }
            }.execute();
        }
        else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    countdownList = DatabaseUtilities.getAllWidgetCountdowns(mActivity);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    notifyDataSetChanged();
                    super.onPostExecute(aVoid);
                }
            }.execute();
        }
    }

    @Override
    public int getCount() {
        return countdownList.size();
    }

    @Override
    public Countdown getItem(int i) {
        // Positions at or past the end yield null instead of throwing; a negative index still
        // reaches List.get.
        if(i < countdownList.size())
            return countdownList.get(i);
        else return null;
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes when rows are removed or inserted.
        return i;
    }

    /**
     * One holder is shared by every getView call; its fields are overwritten each time and point
     * at the most recently inflated row.
     */
    ViewHolder holder = new ViewHolder();

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Countdown curr = countdownList.get(i);
        // A new row is inflated on every call and the recycled convertView is not reused.
        convertView = mActivity.getLayoutInflater().inflate(R.layout.list_countdown_item, null, false);
        holder.title = (TextView) convertView.findViewById(R.id.list_countdown_item_name);
        // An empty name falls back to the formatted date.
        holder.title.setText(curr.getName().equals("") ? Countdown.getFormattedDateString(curr.getDate()) : curr.getName());
        holder.remainingHolder = (LinearLayout) convertView.findViewById(R.id.list_countdown_item_days_remaining_holder);
        holder.remaining = (TextView) convertView.findViewById(R.id.list_countdown_item_days_remaining);
        holder.remainingLabel = (TextView) convertView.findViewById(R.id.list_countdown_item_days_label);

        // Negative values are made positive and paired with the ago wording, with the singular
        // form only at -1 and 1; zero uses the plural to-go form. For example -3 shows 3 with the
        // plural ago label, and 1 shows 1 with the singular to-go label.
        Integer daysRem = curr.getDaysRemaining();
        if(daysRem < -1) {
            daysRem *= -1;
            holder.remainingLabel.setText(mActivity.getResources().getString(R.string.list_countdown_item_days, mActivity.getString(R.string.list_countdown_item_days_ago)));
        }
        else if(daysRem == -1) {
            daysRem *= -1;
            holder.remainingLabel.setText(mActivity.getResources().getString(R.string.list_countdown_item_day, mActivity.getString(R.string.list_countdown_item_days_ago)));
        }
        else if(daysRem == 1) {
            holder.remainingLabel.setText(mActivity.getResources().getString(R.string.list_countdown_item_day, mActivity.getString(R.string.list_countdown_item_days_togo)));
        }
        else if(daysRem == 0) {
            holder.remainingLabel.setText(mActivity.getResources().getString(R.string.list_countdown_item_days, mActivity.getString(R.string.list_countdown_item_days_togo)));
        }
        else if(daysRem > 1) {
            holder.remaining.setText(daysRem.toString());
            holder.remainingLabel.setText(mActivity.getResources().getString(R.string.list_countdown_item_days, mActivity.getString(R.string.list_countdown_item_days_togo)));
        }
        // Written after all branches, so the shown number is always the absolute day count.
        holder.remaining.setText(daysRem.toString());

        String[] toCheck = mActivity.getResources().getStringArray(R.array.easter_eggs);
        // If the lowercased name contains any entry of the easter_eggs array, the count is
        // replaced with the infinity sign. Entries are matched as they stand, so only lowercase
        // entries can match.
        for(String s : toCheck) {
            if(curr.getName().toLowerCase().contains(s)) {
                holder.remaining.setText("\u221E");
                break;
            }
        }

        return convertView;
    }

    /**
     * Keeps only countdowns whose widget id is -1, meaning not attached to a widget. For ids [-1,
     * 5, 7, -1]: i=1 removes 5 and steps back, then 7 slides into position 1 and is removed too,
     * leaving [-1, -1]. Each removal also notifies the view.
     */
    public void filter() {
        for(int i = 0; i < getCount(); i++) {
            Log.v(TAG, getItem(i).getAppWidgetId()+"");
            if(getItem(i).getAppWidgetId() != -1) {
                remove(i);
                Log.v(TAG, "Removed position " + i);
                // The next item has shifted into this position
                i--;
            }
        }
        notifyDataSetChanged();
    }

    static class ViewHolder {
        public TextView title;
        public TextView remaining, remainingLabel;
        public LinearLayout remainingHolder;
    }

    public void remove(int pos) {
        // The item is read for logging before removal, so an out-of-range position throws here.
        Log.v(TAG, "Removed position " + pos + " which is entitled " + getItem(pos).getName());
        countdownList.remove(pos);
        notifyDataSetChanged();
    }

    public void insert(int pos, Countdown el) {
        // The position may range from 0 to the current size.
        countdownList.add(pos, el);
        notifyDataSetChanged();
    }

    public void update() {
        // Always reloads with the full query, even when the adapter was built for widgets.
        new getCountdownsAsync().execute();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.v(TAG, "Reset");
    }

    /**
     * Performs the same load as the constructor's default branch, so update can reuse it.
     */
    class getCountdownsAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            countdownList = DatabaseUtilities.getAllCountdowns(mActivity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notifyDataSetChanged();
            super.onPostExecute(aVoid);
        }
    }
}
