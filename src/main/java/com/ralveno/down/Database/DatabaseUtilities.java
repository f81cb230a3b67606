/*
 * Keeps Countdown objects in a NeoDatis object database file in the app's private "data"
 * directory. Each method opens that file itself, does one read or write, and closes it, so no
 * connection stays open between calls. The read methods copy the query results into a new
 * ArrayList. The write methods commit their work. If anything throws, they roll back and return
 * quietly, so callers get no error signal. Records are found by their guid field, except for one
 * update overload that matches on AppWidgetId.
 */
package com.ralveno.down.Database;

import android.content.Context;
import android.util.Log;

import com.ralveno.down.Models.Countdown;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBFactory;
import org.neodatis.odb.Objects;
import org.neodatis.odb.core.query.criteria.Where;
import org.neodatis.odb.impl.core.query.criteria.CriteriaQuery;

public class DatabaseUtilities {
	private static String TAG = DatabaseUtilities.class.getSimpleName();

	/**
	 * The database file is the absolute path of context.getDir("data") with path appended; path
	 * starts with a slash, so it adds the separator.
	 */
	private static String dir = "data";
	private static String path = "/db2.neodatis";

	/**
	 * Returns every stored Countdown, or an empty list if the database file cannot be opened.
	 */
	public static List<Countdown> getAllCountdowns(Context context) {
		ODB odb = null;
		try {
			File directory = context.getDir(dir, Context.MODE_PRIVATE);
			String fileName = directory.getAbsolutePath() + path;
			odb = ODBFactory.open(fileName);
		} catch (Throwable t) {
			if (odb != null) {
				odb.rollback();
			}
			return new ArrayList<Countdown>();
		}

		Objects<Countdown> objects = odb.getObjects(Countdown.class);
		ArrayList<Countdown> countdowns = new ArrayList<Countdown>();

		while (objects.hasNext()) {
			Countdown c = objects.next();
			countdowns.add(c);
		}

		odb.close();
		Log.v(TAG, "All countdowns Queried, " + countdowns.size() + " found");
		return countdowns;
	}

	/**
	 * Same read as getAllCountdowns, but keeps only countdowns whose widget id is -1; stored ids
	 * 5, -1, -1 give a list of two.
	 */
	public static List<Countdown> getAllWidgetCountdowns(Context context) {
		ODB odb = null;
		try {
			File directory = context.getDir(dir, Context.MODE_PRIVATE);
			String fileName = directory.getAbsolutePath() + path;
			odb = ODBFactory.open(fileName);
		} catch (Throwable t) {
			if (odb != null) {
				odb.rollback();
			}
			return new ArrayList<Countdown>();
		}

		Objects<Countdown> objects = odb.getObjects(Countdown.class);
		ArrayList<Countdown> countdowns = new ArrayList<Countdown>();

		while (objects.hasNext()) {
			Countdown c = objects.next();
			if (c.getAppWidgetId() == -1) {
				countdowns.add(c);
			}
		}

		odb.close();
		Log.v(TAG, "All countdowns Queried, " + countdowns.size() + " found");
		return countdowns;
	}

	/**
	 * store() adds c through a fresh connection and commit() writes it out; the finally block
	 * closes the connection even after the return in the catch.
	 */
	public static void saveCountdown(Context context, Countdown c) {
		ODB odb = null;
		try {
			File directory = context.getDir(dir, Context.MODE_PRIVATE);
			String fileName = directory.getAbsolutePath() + path;
			odb = ODBFactory.open(fileName);
			
			odb.store(c);
			odb.commit();
			Log.v(TAG, "Countdown Saved");
		} catch (Throwable t) {
			if (odb != null) {
				odb.rollback();
			}
			return;
		} finally {
			if (odb != null) {
				odb.close();
			}
		}
	}
	
	/**
	 * Deletes every stored countdown whose guid equals the argument; with no match the loop does
	 * nothing and the commit changes nothing.
	 */
	public static void deleteCountdown(Context context, long guid) { 
		ODB odb = null;
		try {
			File directory = context.getDir(dir, Context.MODE_PRIVATE);
			String fileName = directory.getAbsolutePath() + path;
			odb = ODBFactory.open(fileName);
			
			// The strings "guid" and "AppWidgetId" used in these queries are matched against
			// Countdown's field names, so renaming those fields changes what the queries find.
			CriteriaQuery query = new CriteriaQuery(Countdown.class, Where.equal("guid", guid));
			Objects<Countdown> objects = odb.getObjects(query);
			
			while (objects.hasNext()) {
				Countdown c = objects.next();
				odb.delete(c);
				Log.v(TAG, "Deleted coutdown of Guid: " + guid);
			}

			odb.commit();
		} catch (Throwable t) {
			if (odb != null) {
				odb.rollback();
			}
			return;
		} finally {
			if (odb != null) {
				odb.close();
			}
		}
	}
	
	/**
	 * Each entry is looked up by its guid in this connection, and the stored object that comes
	 * back is deleted. All deletions share the one commit at the end, and the catch rolls back if
	 * any step throws.
	 */
	public static void deleteCountdowns(Context context, ArrayList<Countdown> toDelete) {
		ODB odb = null;
		try {
			File directory = context.getDir(dir, Context.MODE_PRIVATE);
			String fileName = directory.getAbsolutePath() + path;
			odb = ODBFactory.open(fileName);
			
			for (Countdown c : toDelete) {
				CriteriaQuery query = new CriteriaQuery(Countdown.class);
				query.setCriterion(Where.equal("guid", c.getGuid()));
				Objects<Countdown> objects = odb.getObjects(query);
				
				while (objects.hasNext()) {
					Countdown queried = objects.next();
					odb.delete(queried);
					Log.v(TAG, "Deleted countdown");
				}
			}

			odb.commit();
		} catch (Throwable t) {
			if (odb != null) {
				odb.rollback();
			}
			return;
		} finally {
			if (odb != null) {
				odb.close();
			}
		}
	}
	
	/**
	 * If several stored countdowns share the guid, the last one the loop sees is returned; null
	 * comes back when none match or when an error is thrown.
	 */
	public static Countdown getCountdown(Context context, long guid) {
		ODB odb = null;
		Countdown queriedCountdown = null;
		try {
			File directory = context.getDir(dir, Context.MODE_PRIVATE);
			String fileName = directory.getAbsolutePath() + path;
			odb = ODBFactory.open(fileName);
			
			CriteriaQuery query = new CriteriaQuery(Countdown.class);
			query.setCriterion(Where.equal("guid", guid));
			
			Objects<Countdown> objects = odb.getObjects(query);
			
			while (objects.hasNext()) {
				queriedCountdown = objects.next();
				Log.v(TAG, "QueriedCountdown has a widget ID of.. " + queriedCountdown.getAppWidgetId());
			}
			
			odb.commit();
			return queriedCountdown;
		} catch (Throwable t) {
			if (odb != null) {
				odb.rollback();
			}
			return queriedCountdown;
		} finally {
			if (odb != null) {
				odb.close();
			}
		}
	}
	
	/**
	 * Loads the first stored countdown with c's guid, copies c's widget id, name and date onto it,
	 * and stores that loaded instance rather than c itself.
	 */
	public static void updateCountdown(Context context, Countdown c) {
		ODB odb = null;
		try {
			File directory = context.getDir(dir, Context.MODE_PRIVATE);
			String fileName = directory.getAbsolutePath() + path;
			odb = ODBFactory.open(fileName);
			
			CriteriaQuery cq = new CriteriaQuery(Countdown.class, Where.equal("guid", c.getGuid()));
			Objects<Countdown> objects = odb.getObjects(cq);
			
			Countdown cd = objects.getFirst();
			cd.setAppWidgetId(c.getAppWidgetId());
			cd.setName(c.getName());
			cd.setDate(c.getDate());
			
			odb.store(cd);
			
			Log.v("", "Updated countdown, now with appWidgetId " + cd.getAppWidgetId() + " which should be identical to" + c.getAppWidgetId());
			odb.commit();
		} catch (Throwable t) {
			if (odb != null) {
				odb.rollback();
			}
			return;
		} finally {
			if (odb != null) {
				odb.close();
			}
		}	
	}
	
	/**
	 * Matches on AppWidgetId instead of guid and copies only the widget id from c. For example,
	 * with AppWidgetId 12 and c holding -1, the stored countdown with id 12 ends up with -1.
	 */
	public static void updateCountdown(Context context, int AppWidgetId, Countdown c) {
		ODB odb = null;
		try {
			File directory = context.getDir(dir, Context.MODE_PRIVATE);
			String fileName = directory.getAbsolutePath() + path;
			odb = ODBFactory.open(fileName);
			
			CriteriaQuery cq = new CriteriaQuery(Countdown.class, Where.equal("AppWidgetId", AppWidgetId));
			Objects<Countdown> objects = odb.getObjects(cq);
			
			Countdown cd = objects.getFirst();
			cd.setAppWidgetId(c.getAppWidgetId());
			
			odb.store(cd);
			
			Log.v("", "Updated countdown, now with appWidgetId " + cd.getAppWidgetId() + " which should be identical to" + c.getAppWidgetId());
			odb.commit();
		} catch (Throwable t) {
			if (odb != null) {
				odb.rollback();
			}
			return;
		} finally {
			if (odb != null) {
				odb.close();
			}
		}	
	}
}
