/*
 * Shows the stored countdowns in a swipe-to-dismiss list with an entrance animation, and opens the
 * edit dialog on a long press. A swiped item leaves the adapter at once but is only queued.
 * onPause hands a copy of the queue to a background task, which deletes those items from the
 * database and then refreshes the widgets of any whose widget id is not -1. onResume reloads the
 * adapter. The hosting activity must implement OnFragmentLoaded.
 */
package com.ralveno.down.Fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ralveno.down.Database.DatabaseUtilities;
import com.ralveno.down.Lists.CountdownAdapter;
import com.ralveno.down.Models.Countdown;
import com.ralveno.down.R;
import com.ralveno.down.Widget.CountdownWidget;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;

public class CountdownFragment extends Fragment {
	private String TAG = getClass().getSimpleName();
    EnhancedListView countdownsList;

    CountdownAdapter adapter;
    AnimationAdapter animationAdapter;
    /**
     * Countdowns swiped out of the list but not yet deleted from the database; created in
     * onCreateView and emptied whenever onPause takes its contents.
     */
    ArrayList<Countdown> countdownToDelete;

    public static CountdownFragment getInstance() {
    	return new CountdownFragment();
	}
    
    @Override
   	public View onCreateView(LayoutInflater inflater, ViewGroup container,
   			Bundle savedInstanceState) {
    	countdownToDelete = new ArrayList<Countdown>();
    	
    	// The cast throws ClassCastException if the activity does not implement OnFragmentLoaded.
    	final OnFragmentLoaded listener = (OnFragmentLoaded) getActivity();
    	
   		final View layout = inflater.inflate(R.layout.fragment_countdowns, null, false);

        countdownsList = (EnhancedListView) layout.findViewById(R.id.fragment_countdowns_list);
        adapter = new CountdownAdapter(getActivity());
        animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(countdownsList);
        countdownsList.setAdapter(animationAdapter);
        
        final Fragment fragment = this;
        
        countdownsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				NewCountdownFragment newCountdownFragment = NewCountdownFragment.getInstance(adapter.getItem(position));
				newCountdownFragment.show(getFragmentManager(), newCountdownFragment.getClass().getSimpleName());
				// Calling onPause here sends any queued swipes to the database at once, before the
				// dialog starts editing an item.
				fragment.onPause();
				return true;
			}
		});
        
        // Swiped items are only queued here; they are removed from the database in onPause
        countdownsList.setDismissCallback(new EnhancedListView.OnDismissCallback() {
    		@Override
    		public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
    				final Countdown selectedForDeletion = adapter.getItem(position);
    				if (selectedForDeletion != null) {
    					adapter.remove(position);
    					countdownToDelete.add(selectedForDeletion);
    					
    					return new EnhancedListView.Undoable() {
    			    		@Override
    			    		public void undo() {
    			    			adapter.insert(position, selectedForDeletion);
    			    			// Undo drops this entry from the queue, unless a pause has taken
    			    			// it already.
    			    			countdownToDelete.remove(selectedForDeletion);
    			    		}
    			    	};
    				}
    			// With no item at that position nothing is removed and no undo is offered.
    			return null;
    			}
    	});

        countdownsList.enableSwipeToDismiss();
        // The undo prompt hides 500 ms after a dismiss.
        countdownsList.setUndoHideDelay(500);
        
        final View empty = layout.findViewById(android.R.id.empty);
        countdownsList.setEmptyView(empty);
        
        listener.onFragmentLoaded();
   		return layout;
   	}
    
    @Override
	public void onResume() {
        super.onResume();
        refreshFragment();
	}

	@Override
	public void onPause() {
		if (countdownToDelete.size() > 0) {
			// The task works on its own copy; the queue starts empty again for later swipes.
			final ArrayList<Countdown> toDelete = new ArrayList<Countdown>(countdownToDelete);
			countdownToDelete.clear();
			new AsyncTask<Void, Void, Void>() {
				// Filled on the background thread and read in onPostExecute on the main thread.
				ArrayList<Integer> appWidgetIds = null;
				// Taken while attached: the fragment may have left its activity when the task ends.
				Context context = getActivity();

				@Override
				protected Void doInBackground(Void... params) {
					DatabaseUtilities.deleteCountdowns(context, toDelete);
					appWidgetIds = new ArrayList<Integer>();
					for (int i = 0; i < toDelete.size(); i++) {
						Log.v(TAG, toDelete.get(i).getAppWidgetId() + "");
						// Only real widget ids are kept; widget ids 3, -1, 7 in the copy give [3,
						// 7].
						if (toDelete.get(i).getAppWidgetId() != -1) {
							appWidgetIds.add(toDelete.get(i).getAppWidgetId());
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					Log.v(TAG, appWidgetIds.toString() + " AppWidgetIds");
					// Runs after the deletions have finished, so the widgets are redrawn without
					// the deleted countdowns.
					CountdownWidget.updateAllWidgets(context, appWidgetIds);
					appWidgetIds = null;
				}
			}.execute();
		}
		super.onPause();
	}

	public static interface OnFragmentLoaded {
   		public abstract void onFragmentLoaded();
   	}
    
    /**
     * adapter is null until onCreateView has run, so an earlier call does nothing.
     */
    public void refreshFragment() {
    	if (adapter != null) {
    		adapter.update();
    	}
    }
}
