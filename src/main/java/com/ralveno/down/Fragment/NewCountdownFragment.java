/*
 * Dialog that creates a countdown, or edits one passed in through its arguments. The name field
 * suggests entries from a string array. A calendar picker writes the chosen day into a shared
 * Calendar, which also drives the preview text. Save either builds a new Countdown or changes the
 * passed one, writes it in a background task, and refreshes its widget if it has one. It then
 * notifies the activity through OnDialogClosed and dismisses the dialog, so the hosting activity
 * must implement that interface.
 */
package com.ralveno.down.Fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralveno.down.Database.DatabaseUtilities;
import com.ralveno.down.Models.Countdown;
import com.ralveno.down.R;
import com.ralveno.down.Widget.CountdownWidget;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

public class NewCountdownFragment extends DialogFragment {
    private String TAG = getClass().getSimpleName();

    /**
     * Null means create mode; otherwise this holds the countdown read from the arguments in
     * onCreate.
     */
    Countdown currentCountdown = null;

    public static NewCountdownFragment getInstance() {
        return new NewCountdownFragment();
    }

	public static NewCountdownFragment getInstance(Countdown countdown) {
		final Bundle args = new Bundle();
		args.putParcelable(Countdown.COUNTDOWN_KEY, countdown);
		final NewCountdownFragment fragment = new NewCountdownFragment();
		fragment.setArguments(args);
		return fragment;
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	final Bundle args = getArguments();
	     if (args != null){
	    	 currentCountdown = (Countdown) args.get(Countdown.COUNTDOWN_KEY);
	     }
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// A window feature has to be requested before the dialog's content is set, which is why
    	// this comes first.
    	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	
    	final OnDialogClosed listener = (OnDialogClosed) getActivity();
    	final View layout = inflater.inflate(R.layout.fragment_dialog_new_countdown, null, false);

    	if (currentCountdown != null) {
    		final TextView title = (TextView) layout.findViewById(R.id.fragment_dialog_new_countdown_dialog_title);
    		title.setText(R.string.fragment_dialog_edit_countdown_title);
    	}

		final AutoCompleteTextView name = (AutoCompleteTextView) layout.findViewById(R.id.fragment_dialog_new_countdown_name);
		name.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.fragment_dialog_new_countdown_autocomplete)));
		name.setText((currentCountdown == null ? "" : currentCountdown.getName()));
		
		final TextView preview = (TextView) layout.findViewById(R.id.fragment_dialog_new_countdown_preview);
		preview.setText((currentCountdown == null ? Countdown.getFormattedDateString(new Date()) : Countdown.getFormattedDateString(currentCountdown.getDate())));

		// Starts at the current moment, or at the stored date when editing. The picker changes
		// only year, month and day, so the time of day from that starting value is kept.
		final Calendar selectedDate = Calendar.getInstance();

        final FragmentManager fm = getActivity().getSupportFragmentManager();
        DateTime defaultPickerDate;
        if (currentCountdown == null) {
        	defaultPickerDate = DateTime.now();
        } else {
        	defaultPickerDate = new DateTime(currentCountdown.getDate());
        	selectedDate.setTime(currentCountdown.getDate());
        }

        final CalendarDatePickerDialog.OnDateSetListener callback = new CalendarDatePickerDialog.OnDateSetListener() {
           @Override
            public void onDateSet(CalendarDatePickerDialog calendarDatePickerDialog, int year, int month, int day) {

                // The picker's month is 0-based, like Calendar.MONTH, so it is stored unchanged.
                // Choosing 15 February 2025 sets YEAR 2025, DAY_OF_MONTH 15 and MONTH 1.
                selectedDate.set(Calendar.YEAR, year);
                selectedDate.set(Calendar.DAY_OF_MONTH, day);
                selectedDate.set(Calendar.MONTH, month);

                Log.v(TAG, "Selected date.. " + selectedDate.getTime().toLocaleString());
                preview.setText(Countdown.getFormattedDateString(selectedDate.getTime()));
            }
        };

        // Joda months are 1-based, the picker expects 0-based months
        final CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog.newInstance(callback, defaultPickerDate.getYear(), defaultPickerDate.getMonthOfYear() - 1, defaultPickerDate.getDayOfMonth());

		final ImageButton selectDate = (ImageButton) layout.findViewById(R.id.fragment_dialog_new_countdown_set_date);
		selectDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				calendarDatePickerDialog.show(fm, CalendarDatePickerDialog.class.getSimpleName());
			}
		});
		
		final Button save = (Button) layout.findViewById(R.id.fragment_dialog_new_countdown_save);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentCountdown == null) {
					final Countdown countdown = new Countdown();
					// The guid is the current time in milliseconds.
					countdown.setGuid(new Date().getTime());
					countdown.setName(name.getText().toString());
					countdown.setDate(selectedDate.getTime());
					// The save task is not awaited: the fields are reset, the listener is called
					// and the dialog closes while the write may still be running.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							DatabaseUtilities.saveCountdown(getActivity(), countdown);
							return null;
						}
					}.execute();
					
					name.setText("");
					preview.setText(Countdown.getFormattedDateString(new Date()));
				} else {
					// The edited fields go onto currentCountdown in place; updateCountdown then
					// finds the stored copy by guid and copies name, date and widget id onto it.
					currentCountdown.setName(name.getText().toString());
					currentCountdown.setDate(selectedDate.getTime());
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							DatabaseUtilities.updateCountdown(getActivity(), currentCountdown);
							
							return null;
						}
					}.execute();
					
					// The widget is refreshed from the in-memory countdown on the main thread,
					// without waiting for the database update.
					if (currentCountdown.getAppWidgetId() != -1) {
						CountdownWidget.updateCertainWidget(getActivity(), currentCountdown);
					}
				}
				
				listener.onDialogClosed();
				getDialog().dismiss();
			}
		});

		Button cancel = (Button) layout.findViewById(R.id.fragment_dialog_new_countdown_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the dialog without saving and without calling the listener.
				getDialog().cancel();
			}
		});
    	return layout;
    }
    
    public static interface OnDialogClosed {
   		public abstract void onDialogClosed();
   	}

}
