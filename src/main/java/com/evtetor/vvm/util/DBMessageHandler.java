package com.evtetor.vvm.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evtetor.vvm.provider.Messages;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class handles all the database queries regarding messages.
 * 
 */
public class DBMessageHandler extends AsyncQueryHandler {
	static final String TAG = "vvm";

	/**
	 * Values overlap with the query tokens (SAVE_MESSAGE and QUERY_MESSAGE_FOLDER are both 2).
	 * They stay apart only because updates, deletes and queries complete in different methods.
	 */
	public static final int MOVE_TO_TRASH = 0;
	public static final int SAVE_MESSAGE = 2;
	public static final int MARK_AS_SEEN = 6;
	public static final int DELETE_PERMANENT = 10;
	public static final int QUERY_DELETE_PERMANENT = 11;
	public static final int DELETE_PERMANENT_LOCALLY = 12;
	public static final int QUERY_DELETE_PERMANENT_LOCALLY = 13;

	public static final int QUERY_MESSAGE_FOLDER = 2;
	public static final int QUERY_FOLDER_MESSAGES = 3;
	public static final int QUERY_FILTERED_MESSAGES = 7;

	/**
	 * Indices follow the projection order { "_id", "folder_id" }.
	 */
	private static final int ID_COLUMN = 0;
	private static final int FOLDER_ID_COLUMN = 1;

	private static final Long ONE = Long.valueOf(1L);
	private static final Long ZERO = Long.valueOf(0L);

	private final WeakReference<DBMessageCallback> callbackRef;

	public DBMessageHandler(DBMessageCallback callback, ContentResolver cr) {
		super(cr);
		this.callbackRef = new WeakReference<DBMessageCallback>(callback);
	}

	/**
	 * Save a message when it's removed from the trash folder
	 * 
	 * @param isLocalMessage
	 *            if true, the message is not flagged for a server update
	 */
	public void saveMessage(int msgId, boolean isLocalMessage) {
		Collection<Integer> msgIds = new ArrayList<Integer>(1);
		msgIds.add(msgId);
		saveMessages(msgIds, isLocalMessage);
	}

	/**
	 * Save messages when they are removed from the trash folder
	 * 
	 * @param isLocalMessage
	 *            if true, the messages are not flagged for a server update
	 */
	public void saveMessages(Collection<Integer> msgIds, boolean isLocalMessage) {
		ContentValues update = new ContentValues();
		// The saved folder is the target for messages taken out of the trash.
		update.put("folder_id", Messages.Folders.SAVED_FOLDER);
		if (!isLocalMessage) {
			update.put("has_update", ONE);
		}

		// Ids 3, 7 and 9 give the selection "_id in (3,7,9)".
		String idStr = TextUtils.join(",", msgIds);
		startUpdate(SAVE_MESSAGE, msgIds, Messages.CONTENT_URI, update, "_id in ("
				+ idStr + ")", null);
	}

	/**
	 * Move a message to the trash folder
	 * 
	 * @param isLocalMessage
	 *            if true, the message is not flagged for a server update
	 */
	public void moveMessageToTrash(int msgId, boolean isLocalMessage) {
		Collection<Integer> msgIds = new ArrayList<Integer>(1);
		msgIds.add(msgId);
		moveMessagesToTrash(msgIds, isLocalMessage);
	}

	/**
	 * Move messages to the trash folder
	 * 
	 * @param isLocalMessage
	 *            if true, the messages are not flagged for a server update
	 */
	public void moveMessagesToTrash(Collection<Integer> msgIds, boolean isLocalMessage) {
		ContentValues update = new ContentValues();
		update.put("folder_id", Messages.Folders.DELETED_FOLDER);
		if (!isLocalMessage) {
			update.put("has_update", ONE);
		}

		String idStr = TextUtils.join(",", msgIds);
		startUpdate(MOVE_TO_TRASH, msgIds, Messages.CONTENT_URI, update, "_id in ("
				+ idStr + ")", null);
	}

	/**
	 * Permanently delete a message
	 */
	public void permanentDeleteMessage(int msgId) {
		Collection<Integer> msgIds = new ArrayList<Integer>(1);
		msgIds.add(msgId);
		permanentDeleteMessages(msgIds);
	}

	/**
	 * Permanently delete messages
	 */
	public void permanentDeleteMessages(Collection<Integer> msgIds) {
		// 1st query
		String idStr = TextUtils.join(",", msgIds);
		// Two passes over the same ids. Rows with has_update=1 are only marked is_deleted, while
		// rows with has_update=0 are deleted outright. ONE concatenates as "1", giving
		// "has_update=1".
		String[] projection = new String[] { "_id" };
		startQuery(QUERY_DELETE_PERMANENT, msgIds, Messages.CONTENT_URI, projection, "_id in ("
				+ idStr + ") AND " + Messages.MessageColumns.HAS_PENDING_UPDATE + "=" + ONE, null, null);

		// 2nd query
		startQuery(QUERY_DELETE_PERMANENT_LOCALLY, msgIds, Messages.CONTENT_URI, projection, "_id in ("
				+ idStr + ") AND " + Messages.MessageColumns.HAS_PENDING_UPDATE + "=" + ZERO, null, null);
	}

	/**
	 * Mark a message as seen
	 * 
	 * @param isLocalMessage
	 *            if true, the message is not flagged for a server update
	 */
	public void markMessageAsSeen(int msgId, boolean isLocalMessage) {
		Collection<Integer> msgIds = new ArrayList<Integer>(1);
		msgIds.add(msgId);
		markMessagesAsSeen(msgIds, isLocalMessage);
	}

	/**
	 * Mark messages as seen
	 * 
	 * @param isLocalMessage
	 *            if true, the messages are not flagged for a server update
	 */
	public void markMessagesAsSeen(Collection<Integer> msgIds, boolean isLocalMessage) {
		ContentValues update = new ContentValues();
		update.put("is_seen", ONE);
		if (!isLocalMessage) {
			update.put("has_update", ONE);
		}

		String idStr = TextUtils.join(",", msgIds);
		startUpdate(MARK_AS_SEEN, msgIds, Messages.CONTENT_URI, update, "_id in ("
				+ idStr + ")", null);
	}

	/**
	 * Mark a message as unseen
	 * 
	 * @param isLocalMessage
	 *            if true, the message is not flagged for a server update
	 */
	public void markMessageAsUnSeen(int msgId, boolean isLocalMessage) {
		Collection<Integer> msgIds = new ArrayList<Integer>(1);
		msgIds.add(msgId);
		markMessagesAsUnSeen(msgIds, isLocalMessage);
	}

	/**
	 * Mark messages as unseen
	 * 
	 * @param isLocalMessage
	 *            if true, the messages are not flagged for a server update
	 */
	public void markMessagesAsUnSeen(Collection<Integer> msgIds, boolean isLocalMessage) {
		ContentValues update = new ContentValues();
		update.put("is_seen", ZERO);
		if (!isLocalMessage) {
			update.put("has_update", ONE);
		}

		String idStr = TextUtils.join(",", msgIds);
		startUpdate(MARK_AS_SEEN, msgIds, Messages.CONTENT_URI, update, "_id in ("
				+ idStr + ")", null);
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		switch (token) {
		case DELETE_PERMANENT_LOCALLY:
			if (callbackRef == null || callbackRef.get() == null) {
				return;
			}
			// result is the number of rows affected. Zero is reported as a failure.
			if (result == 0) {
				callbackRef.get().deleteMessageFailed(token);
			} else {
				callbackRef.get().deleteMessageSucceed(token, result);
			}
			break;
		default:
			Log.v(TAG, "unknown delete token " + token);
			break;
		}

	}

	public void requestMessageFolderCursor(int messageId) {
		Uri uri = ContentUris.withAppendedId(Messages.CONTENT_URI, messageId);
		String[] projection = { "_id", "folder_id" };
		startQuery(QUERY_MESSAGE_FOLDER, messageId, uri, projection, null, null, null);
	}

	/**
	 * The caller's selection is used as given. messageId is the cookie used to position the
	 * returned cursor.
	 */
	public void requestFilteredMessageCursor(int messageId, String strSelectionForQuery) {
		String[] projection = { "_id" };
		startQuery(QUERY_FILTERED_MESSAGES, messageId, Messages.CONTENT_URI, projection,
				strSelectionForQuery, null, "msg_date DESC");
	}

	/**
	 * Returns null when the cursor is null or lacks an _id column. Otherwise it returns a list,
	 * possibly empty, of every row's id. The cursor is closed here.
	 */
	private Collection<Integer> getIdsFromQueryResult(Cursor c) {
		Collection<Integer> ids = null;
		if (c != null) {
			int columnIndex = c.getColumnIndex("_id");
			if (columnIndex != -1) {
				ids = new ArrayList<Integer>(c.getCount());
				while (c.moveToNext()) {
					ids.add(c.getInt(columnIndex));
				}
			}
			c.close();
		}

		return ids;
	}

	/**
	 * Permanently remove messages from the database
	 */
	private void removeMessagesFromDatabase(Collection<Integer> msgIds) {
		String idStr = TextUtils.join(",", msgIds);
		startDelete(DELETE_PERMANENT_LOCALLY, msgIds, Messages.CONTENT_URI, "_id in ("
				+ idStr + ")", null);
	}

	/**
	 * Mark messages as deleted in the database
	 */
	private void markMessagesAsDeleted(Collection<Integer> msgIds) {
		ContentValues update = new ContentValues();
		update.put("is_deleted", ONE);

		String idStr = TextUtils.join(",", msgIds);
		startUpdate(DELETE_PERMANENT, msgIds, Messages.CONTENT_URI, update, "_id in ("
				+ idStr + ")", null);
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		if (callbackRef == null || callbackRef.get() == null) {
			return;
		}

		switch (token) {
		case SAVE_MESSAGE:
			// Only failure is reported. A successful save has no callback.
			if (result == 0) {
				callbackRef.get().saveMessageFailed(token);
			}
			break;
		case MOVE_TO_TRASH:
			if (result == 0) {
				callbackRef.get().moveMessageToTrashFailed(token);
			} else {
				callbackRef.get().moveMessageToTrashSucceed(token, result);
			}
			break;
		// Used for both seen and unseen updates, and neither reports back.
		case MARK_AS_SEEN:
			break;
		case DELETE_PERMANENT:
			if (callbackRef == null || callbackRef.get() == null) {
				return;
			}
			if (result == 0) {
				callbackRef.get().deleteMessageFailed(token);
			} else {
				callbackRef.get().deleteMessageSucceed(token, result);
			}
			break;
		default:
			Log.v(TAG, "unknown update token " + token);
			break;
		}
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor c) {
		switch (token) {
		case QUERY_MESSAGE_FOLDER:
			if (c.moveToFirst()) {
				long msgId = c.getLong(ID_COLUMN);
				// A null folder_id becomes -1, which is then matched with IS NULL instead of "=".
				long folderId = c.isNull(FOLDER_ID_COLUMN) ? -1 : c
						.getLong(FOLDER_ID_COLUMN);
				// Only the two values are needed, so this cursor is closed here.
				c.close();

				String selection = null;
				if (folderId == -1) {
					selection = Messages.MessageColumns.FOLDER_ID + " IS NULL AND "
							+ Messages.MessageColumns.IS_DELETED + "=0";
				} else {
					selection = Messages.MessageColumns.FOLDER_ID + "=" + folderId + " AND "
							+ Messages.MessageColumns.IS_DELETED + "=0";
				}
				String[] projection = { "_id" };

				// last query
				startQuery(QUERY_FOLDER_MESSAGES, (int) msgId, Messages.CONTENT_URI, projection,
						selection, null, "msg_date DESC");
			} else {
				c.close();
			}
			break;
		case QUERY_FOLDER_MESSAGES:
			// Leaves the cursor on the requested message's row, or after the last row if it is
			// absent. The callback receives the cursor open and positioned.
			while (c.moveToNext()) {
				long id = c.getLong(ID_COLUMN);
				if (id == ((Integer) cookie).intValue()) { break; }
			}
			if (callbackRef != null && callbackRef.get() != null) {
				callbackRef.get().returnMessageFolderCursor(c);
			}
			break;
		case QUERY_FILTERED_MESSAGES:
			while (c.moveToNext()) {
				long id = c.getLong(ID_COLUMN);
				if (id == ((Integer) cookie).intValue()) { break; }
			}
			if (callbackRef != null && callbackRef.get() != null) {
				callbackRef.get().returnFilteredMessageCursor(c);
			}
			break;
		case QUERY_DELETE_PERMANENT:
			Collection<Integer> messageIds = getIdsFromQueryResult(c);
			// Marking is skipped when no rows matched.
			if (!messageIds.isEmpty()) {
				markMessagesAsDeleted(messageIds);
			}
			break;
		case QUERY_DELETE_PERMANENT_LOCALLY:
			messageIds = getIdsFromQueryResult(c);
			if (!messageIds.isEmpty()) {
				removeMessagesFromDatabase(messageIds);
			}
			break;
		default:
			Log.v(TAG, "unknown query cookie " + cookie);
			break;
		}
	}
}
