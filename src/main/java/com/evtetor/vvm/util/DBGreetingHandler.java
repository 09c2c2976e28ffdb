/*
 * Runs greeting reads and writes through AsyncQueryHandler, which executes each start call off the
 * calling thread and then calls the matching completion with its token and cookie. The token picks
 * the completion branch, and the cookie carries context such as an id, a name, a ContentValues
 * bundle or an active flag. Completions can start further steps, so activation and server syncs
 * run as chains. Outcomes go to a weakly held DBGreetingCallback.
 */
package com.evtetor.vvm.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.evtetor.vvm.provider.Greetings;

import java.lang.ref.WeakReference;

/**
 * This class is used to handle all database queries regarding greetings.
 * {@link DBGreetingCallback} is used to return callbacks;
 * 
 */
public class DBGreetingHandler extends AsyncQueryHandler {
	static final String TAG = "vvm";
	/**
	 * Sentinel id meaning no greeting; it is the cookie of an unrestricted deactivation and is
	 * reported when no greeting is active.
	 */
	public static final long NO_ID = -1;

	public static final int ACTIVATE_GREETING = 1;
	public static final int GET_GREETING = 3;
	private static final int GET_GREETING_NAME_COUNT = 4;
	public static final int SAVE_GREETING = 5;
	public static final int RENAME_GREETING = 6;
	public static final int DELETE_GREETING = 7;
	public static final int DEACTIVATE_GREETING = 8;
	public static final int GET_GREETING_UID = 9;
	public static final int UPDATE_GREETING = 10;
	public static final int SAVE_SERVER_GREETING = 11;
	private static final int GET_DEFAULT_GREETING = 12;
	private static final int IS_DEFAULT_GREETING_ACTIVE = 13;

	private static final Integer ZERO = Integer.valueOf(0);
	private static final Integer ONE = Integer.valueOf(1);

	/**
	 * Held weakly so pending operations do not keep the listener alive; each completion fetches it
	 * again and skips notifying when it is gone, though chained steps still run.
	 */
	private WeakReference<DBGreetingCallback> greetingCallback;

	public DBGreetingHandler(DBGreetingCallback callback, ContentResolver cr) {
		super(cr);
		greetingCallback = new WeakReference<DBGreetingCallback>(callback);
	}

	/**
	 * Queued operations run in order. All active greetings are cleared first, then id is set
	 * active. On completion, any other greeting still active is cleared, and then
	 * activateGreetingDone(ACTIVATION_SUCCEED, id) is reported.
	 */
	public void activateGreeting(long id) {
		// Queued before the activating update so it cannot clear the new greeting; its own
		// completion also reports activateGreetingDone, with NO_ID as the id.
		deactivateActiveGreeting();
		if (id != NO_ID) {
			ContentValues values = new ContentValues();
			values.put("grt_active", Long.valueOf(ONE.longValue()));
			values.put("has_update", ONE);
			startUpdate(ACTIVATE_GREETING, id, Greetings.CONTENT_URI, values,
					BaseColumns._ID + "=?",
					new String[] { Long.toString(id) });
		} else {
			// With NO_ID no update is issued. The completion path runs directly, clears every
			// active greeting, and ends with activateGreetingDone(ACTIVATION_SUCCEED, NO_ID).
			onUpdateComplete(ACTIVATE_GREETING, NO_ID, 1);
		}
	}

	private void deactivateActiveGreeting() {
		ContentValues values = new ContentValues();
		values.put("grt_active", ZERO);
		values.put("has_update", ONE);
		startUpdate(DEACTIVATE_GREETING, NO_ID, Greetings.CONTENT_URI, values,
				Greetings.GreetingColumns.IS_ACTIVE + "= ?", new String[] { "1" });
	}

	/**
	 * Clears every active greeting except excludeId, whose value becomes the cookie that the
	 * completion reports; excludeId 7 binds the selection to {"1", "7"}.
	 */
	private void deactivateActiveGreeting(long excludeId) {
		ContentValues values = new ContentValues();
		values.put("grt_active", Long.valueOf(ZERO.longValue()));
		values.put("has_update", Long.valueOf(ONE.longValue()));
		startUpdate(DEACTIVATE_GREETING, excludeId, Greetings.CONTENT_URI,
				values, Greetings.GreetingColumns.IS_ACTIVE + "= ? AND " + BaseColumns._ID
						+ " != ?", new String[] { "1", "" + excludeId });
	}

	public void checkIfNameAlreadyExists(String name) {
		startQuery(GET_GREETING_NAME_COUNT, name, Greetings.CONTENT_URI,
				null, Greetings.GreetingColumns.GREETING_NAME + "=?", new String[] { name }, null);
	}

	/**
	 * Queries greetings whose active column is 1; the completion reports the first row's id, or
	 * NO_ID if there is none, with ACTIVATION_SILENT.
	 */
	public void isDefaultGreetingActive() {
		startQuery(IS_DEFAULT_GREETING_ACTIVE, null, Greetings.CONTENT_URI,
				null, Greetings.GreetingColumns.IS_ACTIVE + "=?", new String[] { "1" }, null);
	}

	/**
	 * Inserts an inactive greeting; type "busy" is stored as X-CNS-Greeting-Type/busy, and the
	 * completion passes the new row's uri to insertGreetingDone.
	 */
	public void saveGreeting(String path, String type, String title, long date) {
		ContentValues values = new ContentValues();
		values.put("grt_type", "X-CNS-Greeting-Type/"
				+ type);
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put("grt_name", title);
		values.put("grt_active", "0");
		values.put("last_edited", date);
		startInsert(SAVE_GREETING, null, Greetings.CONTENT_SUMMARY_URI, values);
	}

	/**
	 * cvs must hold uid and grt_active, since both are unboxed here and in the completion; cvs
	 * also serves as the cookie and is edited there.
	 */
	public void saveOrUpdateGreeting(ContentValues cvs) {
		long uid = cvs.getAsLong("uid");
		Log.v(TAG,
				"Updating greeting with UID " + uid + "  isActive: "
						+ (cvs.getAsInteger("grt_active") == 1));
		startQuery(GET_GREETING_UID, cvs, Greetings.CONTENT_URI, null,
				Greetings.GreetingColumns.UID + "=?", new String[] { "" + uid }, null);
	}

	public void renameGreeting(long id, String name) {
		ContentValues values = new ContentValues();
		values.put("grt_name", name);
		startUpdate(RENAME_GREETING, null, Greetings.CONTENT_URI, values,
				BaseColumns._ID + "=?", new String[] { "" + id });
	}

	/**
	 * An active greeting is only flagged is_deleted and has_update, then deleteGreetingDone(true)
	 * is reported; any other greeting is deleted outright with token 0, which no completion here
	 * handles.
	 */
	public void deleteGreeting(boolean currentActive, long id) {
		ContentValues values = new ContentValues();
		if (currentActive) {
			values.put("has_update", ONE);
			values.put("is_deleted", ONE);
			startUpdate(DELETE_GREETING, currentActive, Greetings.CONTENT_URI,
					values, BaseColumns._ID + "=?", new String[] { "" + id });
		} else {
			startDelete(0, null,
					ContentUris.withAppendedId(Greetings.CONTENT_URI, id),
					null, null);
		}
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		DBGreetingCallback callback = greetingCallback.get();
		switch (token) {
		case RENAME_GREETING:
			break;
		case DELETE_GREETING:
			if (callback != null)
				callback.deleteGreetingDone((Boolean) cookie);
			break;
		case ACTIVATE_GREETING:
			long id = (Long) cookie;
			if (id == NO_ID) {
				deactivateActiveGreeting();
			} else {
				deactivateActiveGreeting(id);
			}
			break;
		case DEACTIVATE_GREETING:
			// Every deactivation ends here, so activating id 7 reports NO_ID first and then 7;
			// syncs and inserts that clear the other greetings report the id they keep.
			if (callback != null)
				callback.activateGreetingDone(DBGreetingCallback.ACTIVATION_SUCCEED, (Long) cookie);
			break;
		case UPDATE_GREETING:
			break;
		default:
			Log.v(TAG, "unknown update cookie " + cookie);
			break;
		}
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor c) {
		try {
			DBGreetingCallback callback = greetingCallback.get();
			switch (token) {
			case GET_GREETING_UID:
				ContentValues cvs = (ContentValues) cookie;
				boolean isActive = (cvs.getAsInteger("grt_active") == 1);
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					int dbId = c.getInt(c.getColumnIndex(BaseColumns._ID));
					// An active server greeting clears all others but this row; an inactive one
					// drops grt_active so the row's local active state stays as it is.
					if (isActive) {
						deactivateActiveGreeting(dbId);
					} else {
						cvs.remove("grt_active");
					}
					// The local name and file path are kept; only the remaining server fields
					// overwrite the row.
					cvs.remove("grt_name");
					cvs.remove(MediaStore.MediaColumns.DATA);
					startUpdate(UPDATE_GREETING, dbId,
							Greetings.CONTENT_URI, cvs,
							BaseColumns._ID + "=?",
							new String[] { "" + dbId });
				} else {
					// No row has this uid, so it is inserted as new and stamped with the current
					// time, with the active flag as the cookie for the follow-up.
					cvs.put("last_edited", System.currentTimeMillis());
					startInsert(SAVE_SERVER_GREETING, isActive,
							Greetings.CONTENT_SUMMARY_URI, cvs);
				}
				break;
			// The callback gets the live cursor, which the finally block closes once this returns,
			// so the callback must read it before returning.
			case GET_GREETING:
				if (callback != null)
					callback.getGreetingCompleted(c);
				break;
			case GET_GREETING_NAME_COUNT:
				if (callback != null) {
					boolean exist = false;
					if (c != null && c.moveToFirst())
						exist = true;
					callback.greetingNameExist(exist, (String) cookie);
				}
				break;
			case GET_DEFAULT_GREETING:
				if (c != null && c.moveToFirst()) {
					long defaultId = c.getInt(c
							.getColumnIndex(BaseColumns._ID));
					activateGreeting(defaultId);
				} else {
					Log.w(TAG, "No default greeting found");
				}
				break;
			case IS_DEFAULT_GREETING_ACTIVE:
				if (callback != null) {
					long activeId = NO_ID;
					if (c != null && c.moveToFirst()) {
						activeId = c.getInt(c.getColumnIndex(BaseColumns._ID));
					}
					callback.activateGreetingDone(
							DBGreetingCallback.ACTIVATION_SILENT, activeId);
				}
				break;
			default:
				Log.v(TAG, "unknown query cookie " + cookie);
				break;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		switch (token) {
		case SAVE_GREETING:
			DBGreetingCallback callback = greetingCallback.get();
			if (callback != null)
				callback.insertGreetingDone(uri);
			break;
		case SAVE_SERVER_GREETING:
			// A newly inserted active greeting clears every other active one, keeping the row
			// whose id ResourcesUtil.getId takes from uri.
			if ((Boolean) cookie) {
				deactivateActiveGreeting(ResourcesUtil.getId(uri));
			}
			break;
		default:
			Log.v(TAG, "unknown insert cookie " + cookie);
		}
	}
}
