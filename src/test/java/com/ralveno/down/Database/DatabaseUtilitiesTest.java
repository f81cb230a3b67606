/*
 * Calls DatabaseUtilities directly against the app's own data directory. The tests cover deleting
 * by guid, reads and updates for a guid that is not stored, and every call on a database file
 * filled with junk. They also cover rebinding by widget id. Records are built with
 * TestApp.countdown and stored with TestApp.save, each with a guid, a name and a date some hours
 * from now.
 */
package com.ralveno.down.Database;

import static com.ralveno.down.TestApp.countdown;
import static com.ralveno.down.TestApp.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ralveno.down.Models.Countdown;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's rules that the list and the widget rest on, against the real NeoDatis file. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilitiesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deleteByGuidRemovesEveryRecordWithThatGuid() {
        // Two records are saved under guid 1, so the delete must remove every match, not only the
        // first.
        save(1, "First", 0);
        save(1, "Copy", 0);
        save(2, "Other", 0);
        DatabaseUtilities.deleteCountdown(context, 1);
        List<Countdown> left = DatabaseUtilities.getAllCountdowns(context);
        assertEquals(1, left.size());
        assertEquals("Other", left.get(0).getName());
    }

    @Test
    public void unknownGuidIsNullAndUpdatesNothing() {
        save(1, "Trip", 0);
        assertNull(DatabaseUtilities.getCountdown(context, 99));
        // Updating a guid that is not stored must neither add a record nor change the one that is.
        DatabaseUtilities.updateCountdown(context, countdown(99, "Stranger", 0));
        List<Countdown> all = DatabaseUtilities.getAllCountdowns(context);
        assertEquals(1, all.size());
        assertEquals("Trip", all.get(0).getName());
    }

    @Test
    public void unreadableFileReadsAsEmptyAndNoCallThrows() throws Exception {
        try (FileOutputStream corrupt = new FileOutputStream(
                context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath() + "/db2.neodatis")) {
            corrupt.write("not a database".getBytes());
        }
        // With a file that cannot be read, reads give empty lists or null and writes return
        // quietly instead of throwing.
        assertEquals(0, DatabaseUtilities.getAllCountdowns(context).size());
        assertEquals(0, DatabaseUtilities.getAllWidgetCountdowns(context).size());
        assertNull(DatabaseUtilities.getCountdown(context, 1));
        DatabaseUtilities.deleteCountdown(context, 1);
        DatabaseUtilities.deleteCountdowns(context, new ArrayList<Countdown>());
        DatabaseUtilities.updateCountdown(context, 10, new Countdown());
    }

    @Test
    public void rebindingByWidgetIdMovesOnlyThatWidgetsCountdown() {
        for (int guid = 1; guid <= 2; guid++) {
            Countdown bound = countdown(guid, "Bound", 0);
            bound.setAppWidgetId(guid * 10);
            DatabaseUtilities.saveCountdown(context, bound);
        }
        // This update is keyed by widget id 10. The countdown bound to 10 ends with widget id -1,
        // and the one bound to 20 keeps its binding.
        DatabaseUtilities.updateCountdown(context, 10, new Countdown());
        assertEquals(-1, DatabaseUtilities.getCountdown(context, 1).getAppWidgetId());
        assertEquals(20, DatabaseUtilities.getCountdown(context, 2).getAppWidgetId());
        // Only guid 2 still counts as a widget countdown.
        assertEquals(1, DatabaseUtilities.getAllWidgetCountdowns(context).size());
    }
}
