/*
 * Puts the countdown list fragment into the activity's container and opens NewCountdownFragment
 * from the action bar's new item. When the dialog calls onDialogClosed, the activity finds the
 * list by container id and calls refreshFragment on it. The list must therefore be in that
 * container before any dialog closes. onFragmentLoaded does nothing.
 */
package com.ralveno.down;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.ralveno.down.Fragment.CountdownFragment;
import com.ralveno.down.Fragment.NewCountdownFragment;

/**
 * The launcher: shows the countdown list, and opens the dialog for a new countdown from the action
 * bar. The list reloads when the dialog closes.
 */
public class MainActivity extends FragmentActivity implements CountdownFragment.OnFragmentLoaded,
        NewCountdownFragment.OnDialogClosed {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The fragment is added only on a first start. After a recreation the fragment manager
        // restores the list itself, and adding it again would put a second list in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_main_container, CountdownFragment.getInstance()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            NewCountdownFragment newCountdownFragment = NewCountdownFragment.getInstance();
            // The tag is the class's simple name, so the tests find the dialog under the tag
            // "NewCountdownFragment".
            newCountdownFragment.show(getSupportFragmentManager(), newCountdownFragment.getClass().getSimpleName());
            return true;
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentLoaded() {
    }

    /**
     * The cast assumes the container still holds the CountdownFragment added in onCreate. Any
     * other fragment there makes this line throw.
     */
    @Override
    public void onDialogClosed() {
        ((CountdownFragment) getSupportFragmentManager().findFragmentById(R.id.activity_main_container)).refreshFragment();
    }
}
