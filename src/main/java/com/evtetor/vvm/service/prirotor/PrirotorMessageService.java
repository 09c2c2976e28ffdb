/*
 * Keeps the local voicemail table in step with an inbox reached through a PrirotorConnector. A
 * full sync drops local inbox rows the server no longer lists, pushes pending local seen and
 * delete flags, downloads server messages missing locally (first attachment to a file plus a
 * database row), then copies server seen states onto rows with no pending update. Every entry
 * point calls init() first, so the connector exists before any server call. An HTTP 401 from the
 * server broadcasts a login-required intent and ends the operation quietly; other connector errors
 * surface as IOException.
 */
package com.evtetor.vvm.service.prirotor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evtetor.vvm.contacts.ContactHelper;
import com.evtetor.vvm.contacts.ContactResult;
import com.evtetor.vvm.provider.Messages;
import com.evtetor.vvm.service.AbstractMessageService;
import com.evtetor.vvm.service.MessageResultReceiver;
import com.evtetor.vvm.util.SyncNotificationManager;
import com.evtetor.vvm.prirotor.connector.PrirotorConnector;
import com.evtetor.vvm.prirotor.connector.PrirotorConnectorException;
import com.evtetor.vvm.prirotor.connector.PrirotorConnectorImpl;
import com.evtetor.vvm.prirotor.domain.List;
import com.evtetor.vvm.prirotor.domain.Message;
import com.evtetor.vvm.prirotor.domain.MessageListEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.http.HttpStatus;

import nl.prirotor.vvm.R;

public class PrirotorMessageService extends AbstractMessageService {

	private static final String TAG = "PrirotorMessageService";

	/**
	 * Projection for queryLocalMessageIds, which collects every local id.
	 */
	private static final String[] ID_COLUMN = new String[] { "_id" };

	/**
	 * collectMessages looks these columns up by name, but updateServerMessages reads them by
	 * position, so _id must stay first and is_seen second.
	 */
	private static final String[] PENDING_COLUMNS = { "_id", "is_seen", "is_deleted", "folder_id" };
	/**
	 * Written to has_update to clear a row's pending-change flag once the server has accepted it.
	 */
	private static final Integer ZERO = new Integer(0);
	private static final Integer ONE = new Integer(1);

	private static final int ONE_SECOND_IN_MILLIS = 1000;

	/**
	 * Replaced with a new instance on every init() call, so it always carries the current
	 * credentials.
	 */
	private PrirotorConnector connector;

	/**
	 * Stays null when the reflective construction in onCreate fails; syncNewMessages checks for
	 * that before notifying.
	 */
	private SyncNotificationManager syncNotificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		Constructor<?> constructor;
		try {
			// The class name comes from a string resource and must have a public constructor
			// taking a Context; each failure is only logged, leaving the manager null.
			Class<?> notMgr = Class.forName(getResources().getString(R.string.notificationManagerClass));
			constructor = notMgr.getConstructor(Context.class);
			syncNotificationManager = (SyncNotificationManager) constructor
					.newInstance(getApplicationContext());
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Failed to instantiate SyncNotificationManager " + getResources().getString(R.string.notificationManagerClass));
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, "Failed to instantiate SyncNotificationManager " + getResources().getString(R.string.notificationManagerClass));
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "Failed to instantiate SyncNotificationManager " + getResources().getString(R.string.notificationManagerClass));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Failed to instantiate SyncNotificationManager " + getResources().getString(R.string.notificationManagerClass));
		} catch (InstantiationException e) {
			Log.e(TAG, "Failed to instantiate SyncNotificationManager " + getResources().getString(R.string.notificationManagerClass));
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Failed to instantiate SyncNotificationManager " + getResources().getString(R.string.notificationManagerClass));
		} catch (InvocationTargetException e) {
			Log.e(TAG, "Failed to instantiate SyncNotificationManager " + getResources().getString(R.string.notificationManagerClass));
		}
	}

	/**
	 * Builds the connector from the server URI resource and copies the inherited msisdn, mailbox,
	 * pin and token into it; syncFull calls this and then calls methods that call it again.
	 */
	protected void init() {
		connector = new PrirotorConnectorImpl(URI.create(getApplicationContext().getResources().getString(
				R.string.prirotor_server_uri)), getApplicationContext());
		connector.setMSISDN(msisdn);
		connector.setMailbox(mailbox);
		connector.setPin(pin);
		connector.setToken(token);
	}
	
	/**
	 * Broadcast sent whenever the server answers 401, so a login screen can ask for new
	 * credentials.
	 */
	private void showRegisterInfo() {
		Intent login = new Intent("com.evtetor.vvm.prirotor.ui.ACTION_LOGIN_REQUIRED");
		sendBroadcast(login);
	}

	@Override
	protected void releaseConnectionResources() {
		// noop
	}

	@Override
	protected void disconnect() throws IOException {
		// noop
	}

	@Override
	protected void syncFull() throws IOException {
		// Order matters: stale local rows go first, local changes reach the server before new
		// messages are fetched, and seen states are refreshed last. Each step opens its own server
		// request for the inbox list.
		init();
		try {
			deleteLocalMessages();
			syncLocalChanges();
			syncNewMessages(getNewMsgIds());
			updateServerMessages();
			sendResult(MessageResultReceiver.OK);
		} catch (PrirotorConnectorException e) {
			// A 401 is swallowed after the login broadcast, so no OK result is sent; every other
			// code becomes an IOException.
			if (e.getCode() != HttpStatus.SC_UNAUTHORIZED) {
				throw new IOException(e.getMessage());
			}
			// the user needs to log in again
			showRegisterInfo();
		}
	}

	private void deleteLocalMessages() throws PrirotorConnectorException {
		// delete all local inbox messages that are absent from the server
		MessageListEntry[] msgs = connector.getMessageList("inbox").getMessages();
		ArrayList<Long> serverIds = new ArrayList<Long>();
		for (MessageListEntry msg : msgs) {
			// Server uids must parse as longs because they double as local _id values; a
			// non-numeric uid throws NumberFormatException.
			serverIds.add(Long.parseLong(msg.getUid()));
		}

		// Only rows without a folder are inbox rows, so rows with a folder_id are left alone.
		// Server ids 5 and 9 give "folder_id IS NULL AND _id NOT IN ( 5,9)".
		final String where = "folder_id IS NULL AND _id NOT IN " + asSqlList(serverIds);
		getContentResolver().delete(Messages.CONTENT_URI, where, null);
	}

	private void updateServerMessages() throws PrirotorConnectorException {
		MessageListEntry[] msgs = connector.getMessageList("inbox").getMessages();

		Cursor c = null;
		ContentResolver resolver = getContentResolver();
		try {
			// Rows with has_update=1 are skipped so an unsent local change is not overwritten by
			// the server's older state.
			c = resolver.query(Messages.CONTENT_URI, PENDING_COLUMNS, "has_update=0 AND folder_id IS NULL", null,
					null);

			while (c.moveToNext()) {
				long id = c.getLong(0);

				// sync isSeen
				boolean isSeen = isSeen(msgs, id);
				// isSeen returns false for an id missing from the server list, so such a row would
				// be set to unseen here.
				if (isSeen != (c.getLong(1) == 1 ? true : false)) {
					// update local db
					ContentValues update = new ContentValues();
					String[] whereArgs = { Long.toString(id) };
					update.put("is_seen", isSeen ? 1L : 0L);
					resolver.update(Messages.CONTENT_URI, update, "_id=?", whereArgs);
				}
			}
		} finally {
			closeCursor(c);
		}
	}

	/**
	 * Linear search over the server list for each local row; a uid that does not parse throws
	 * NumberFormatException.
	 */
	private boolean isSeen(MessageListEntry[] msgs, long id) {
		for (MessageListEntry msg : msgs) {
			long msgId = Long.parseLong(msg.getUid());
			if (msgId == id) {
				return msg.isSeen();
			}
		}
		return false;
	}

	/**
	 * Get an array message IDs not on the phone
	 * 
	 * @return an array of MsgHolder identifying the new messages.
	 * @throws IOException
	 */
	private MsgHolder[] getNewMsgIds() throws IOException {
		try {
			// Contains every local id, foldered rows included, so a message already kept in a
			// folder is never downloaded again.
			HashSet<Long> localIds = queryLocalMessageIds();

			List serverMessageList = connector.getMessageList("inbox");
			MessageListEntry[] msgs = serverMessageList.getMessages();

			ArrayList<MsgHolder> res = new ArrayList<MsgHolder>(msgs.length);
			for (MessageListEntry msg : msgs) {
				long id = Long.parseLong(msg.getUid());
				// Server entries flagged deleted are never downloaded.
				if (!localIds.contains(id) && !msg.isDeleted()) {
					MsgHolder tmp = new MsgHolder();
					tmp.setId(id);
					tmp.setSeen(msg.isSeen());
					res.add(tmp);
				}
			}

			MsgHolder[] holders = new MsgHolder[res.size()];
			for (int i = 0; i < holders.length; i++) {
				holders[i] = res.get(i);
			}
			return holders;
		} catch (PrirotorConnectorException e) {
			// On 401 the method falls through and returns null, which syncNewMessages treats as
			// nothing to fetch.
			if (e.getCode() == HttpStatus.SC_UNAUTHORIZED) {
				// return no messages
				showRegisterInfo();
			} else {
				Log.e(TAG, "Unable to get messages from server", e);
				throw new IOException("Unable to get messages from server:" + e.getMessage());
			}
		}
		return null;
	}

	private HashSet<Long> queryLocalMessageIds() {
		ContentResolver resolver = getContentResolver();
		HashSet<Long> changes = new HashSet<Long>();

		Cursor c = null;
		try {
			c = resolver.query(Messages.CONTENT_URI, ID_COLUMN, null, null, null);
			while (c.moveToNext()) {
				long id = c.getLong(0);
				changes.add(id);
			}
		} finally {
			closeCursor(c);
		}
		return changes;
	}

	private static void closeCursor(Cursor c) {
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Pushes pending local seen/deleted changes to the server
	 */
	@Override
	protected void syncLocalChanges() throws IOException {
		// Runs three independent batches (seen, deleted, remote-only deletes); each batch catches
		// its own connector error so later batches still run, and only after all three is the last
		// non-401 error rethrown. OK is sent only when none failed.
		init();

		// Query database for changes

		IOException exception = null;
		HashSet<Long> deleted = new HashSet<Long>();
		HashSet<Long> seen = new HashSet<Long>();
		HashSet<Long> deleteRemoteOnly = new HashSet<Long>();

		collectMessages(deleted, seen, deleteRemoteOnly);

		// update database
		ContentValues clearUpdateFlag = new ContentValues();
		clearUpdateFlag.put("has_update", ZERO);
		ContentResolver resolver = getContentResolver();

		try {
			// Local flags are cleared only if every server call in the batch succeeded; otherwise
			// the rows keep has_update=1 and are retried on the next sync.
			markAsSeen(seen);
			if (!seen.isEmpty()) {
				// The is_seen=1 condition leaves alone any row whose seen flag was turned off
				// since it was collected.
				String whereIsSeen = "is_seen=1 AND _id IN " + asSqlList(seen);
				resolver.update(Messages.CONTENT_URI, clearUpdateFlag, whereIsSeen, null);
			}
		} catch (PrirotorConnectorException e) {
			if (e.getCode() == HttpStatus.SC_UNAUTHORIZED) {
				showRegisterInfo();
			} else {
				exception = new IOException(e.getMessage());
			}
		}

		try {
			// Rows are removed locally only after the server accepted every delete in the set.
			delete(deleted);
			if (!deleted.isEmpty()) {
				String whereIsDeleted = "_id IN " + asSqlList(deleted);
				resolver.delete(Messages.CONTENT_URI, whereIsDeleted, null);
			}
		} catch (PrirotorConnectorException e) {
			if (e.getCode() == HttpStatus.SC_UNAUTHORIZED) {
				showRegisterInfo();
			} else {
				// A later batch's error replaces an earlier one, so only the last failure is
				// reported.
				exception = new IOException(e.getMessage());
			}
		}

		try {
			// remove on the server only, the local row just loses its update flag
			delete(deleteRemoteOnly);
			if (!deleteRemoteOnly.isEmpty()) {
				final String whereIsRemoteDeleted = "_id IN " + asSqlList(deleteRemoteOnly);
				resolver.update(Messages.CONTENT_URI, clearUpdateFlag, whereIsRemoteDeleted, null);
			}
		} catch (PrirotorConnectorException e) {
			if (e.getCode() == HttpStatus.SC_UNAUTHORIZED) {
				showRegisterInfo();
			} else {
				exception = new IOException(e.getMessage());
			}
		}

		if (exception != null) {
			throw exception;
		}

		sendResult(MessageResultReceiver.OK);
	}

	/**
	 * Sends an unseen mark for each id and stops at the first failure, unlike markAsSeen.
	 */
	private void markAsUnseen(HashSet<Long> unseen) throws PrirotorConnectorException {
		Iterator<Long> iter = unseen.iterator();
		while (iter.hasNext()) {
			long id = iter.next();
			connector.markAsSeen("inbox", id + "", false);
		}
	}

	/**
	 * Tries every id even after a failure and then rethrows the last exception, so one bad id does
	 * not block the rest.
	 */
	private void delete(HashSet<Long> deleted) throws PrirotorConnectorException {
		Iterator<Long> iter = deleted.iterator();

		PrirotorConnectorException exception = null;
		while (iter.hasNext()) {
			long id = iter.next();
			try {
				connector.deleteMessage("inbox", id + "");
			} catch (PrirotorConnectorException e) {
				exception = e;
			} // noop - try to delete the next message
		}

		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Same pattern as delete: every id is attempted and the last failure is rethrown afterwards.
	 */
	private void markAsSeen(HashSet<Long> seen) throws PrirotorConnectorException {
		Iterator<Long> iter = seen.iterator();
		PrirotorConnectorException exception = null;
		while (iter.hasNext()) {
			long id = iter.next();
			try {
				connector.markAsSeen("inbox", id + "", true);
			} catch (PrirotorConnectorException e) {
				exception = e;
			} // noop try the next in the queue
		}

		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Builds an SQL IN list from each element's toString; ids 3 and 7 give "( 3,7)", an empty
	 * collection gives "( )". Callers pass only Long ids.
	 */
	private static String asSqlList(Collection<?> elements) {
		StringBuilder builder = new StringBuilder();
		builder.append("( ");
		Iterator<?> iterator = elements.iterator();
		while (iterator.hasNext()) {
			Object element = iterator.next();
			builder.append(element);
			if (iterator.hasNext()) {
				builder.append(',');
			}
		}
		builder.append(')');
		return builder.toString();
	}

	/**
	 * Sorts rows with has_update=1 into the three sets. A foldered row goes into deleteRemoteOnly;
	 * if it is also flagged deleted it lands in deleted too. A seen flag counts only when the row
	 * is not deleted.
	 */
	private void collectMessages(HashSet<Long> deleted, HashSet<Long> seen, HashSet<Long> deleteRemoteOnly) {
		ContentResolver resolver = getContentResolver();

		Cursor c = null;
		try {
			c = resolver.query(Messages.CONTENT_URI, PENDING_COLUMNS, "has_update=1", null, null);

			int idColumn = c.getColumnIndexOrThrow("_id");
			int isSeenColumn = c.getColumnIndexOrThrow("is_seen");
			int deletedColumn = c.getColumnIndexOrThrow("is_deleted");
			int folderIdColumn = c.getColumnIndexOrThrow("folder_id");

			while (c.moveToNext()) {
				long id = c.getLong(idColumn);
				boolean isDeleted = (c.getLong(deletedColumn) == 1);
				// A non-null folder_id marks a row kept on the phone, so only the server copy is
				// removed.
				boolean deleteRemote = !c.isNull(folderIdColumn);

				if (deleteRemote) {
					deleteRemoteOnly.add(id);
					Log.d(TAG, "Message " + id + " has pending update: deleteRemote=true");
				}

				if (isDeleted) {
					deleted.add(id);
					Log.d(TAG, "Message " + id + " has pending update: isDeleted=true");
				} else if (c.getLong(isSeenColumn) == 1) {
					seen.add(id);
					Log.d(TAG, "Message " + id + " has pending update: isSeen=true");
				}
			}
		} finally {
			closeCursor(c);
		}
	}

	@Override
	protected void syncNewMessages(MsgHolder[] msgs) throws IOException {
		// Null comes from getNewMsgIds after a 401, when the login broadcast has already been
		// sent.
		if (msgs == null) {
			return;
		}
		init();
		try {
			Uri messageUri = null;
			for (MsgHolder msgHolder : msgs) {
				if (connector != null && msgHolder != null) {
					Message msg = connector.getMessage("inbox", msgHolder.getId() + "");
					// A message without an attachment has no audio to store.
					if (msg.getAttachments().length == 0) {
						continue;
					}

					// Only the first attachment is stored; its bytes are held in memory before
					// being written.
					byte[] attachment = connector.getAttachment("inbox", msgHolder.getId() + "", msg
							.getAttachments()[0].getUid() + "");
					String transcription = null;

					// write attachment to file
					File outFile = createAttachmentFile();

					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(outFile);
						fos.write(attachment);
					} finally {
						if (fos != null) {
							// Flush and close run only when the stream opened; a write error still
							// propagates after the stream is closed.
							fos.flush();
							fos.close();
						}
					}

					// save message to database
					boolean isSeen = msgHolder.isSeen();
					// messageUri keeps the last inserted row, which is passed to the notification
					// manager.
					messageUri = insertMessage(msgHolder.getId(), isSeen, msg, "audio/amr", outFile
							.getAbsolutePath(), msg.getMessageHeader().getContentDuration(),
							transcription);
				}
			}

			// Checks the requested count, so the notification fires even when every message was
			// skipped for lacking an attachment.
			if (msgs.length > 0) {
				// Counts every row with is_seen=0, not only the messages fetched in this run.
				int amountOfNewMessages = getAmountOfUnreadMessages();
				if (syncNotificationManager != null) {
					syncNotificationManager.onNewMessage(amountOfNewMessages, messageUri);
				}
			}

			sendResult(MessageResultReceiver.OK);
		} catch (PrirotorConnectorException e) {
			if (e.getCode() == HttpStatus.SC_UNAUTHORIZED) {
				showRegisterInfo();
			} else {
				throw new IOException(e.getMessage());
			}

		}
	}


	private int getAmountOfUnreadMessages() {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(Messages.CONTENT_URI, null, "is_seen = 0", null, null);
			return cursor != null ? cursor.getCount() : 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The file name is the first column of the first row from Messages.Sequence; a value of 42
	 * gives attachments/a_42.
	 */
	private File createAttachmentFile() {
		File dir = new File(getApplicationContext().getFilesDir(), "attachments");
		if (!dir.exists()) {
			boolean made = dir.mkdirs();
			// Java assertions run only when enabled; otherwise a failed mkdirs goes unnoticed here
			// and the FileOutputStream in syncNewMessages fails instead.
			assert made : "Unable to create attachments directory";
		}

		Cursor c = null;
		try {
			c = getContentResolver().query(Messages.Sequence.CONTENT_URI, null, null, null, null);
			c.moveToFirst();
			long filename = c.getLong(0);
			return new File(dir, "a_" + filename);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Uses the server uid as the row _id, falls back to the unknownCallerName string when the
	 * sender parses to empty, and adds contact fields only when ContactHelper finds a match. The
	 * insert goes through CONTENT_SUMMARY_URI rather than CONTENT_URI.
	 */
	private Uri insertMessage(long id, boolean isSeen, Message message, String mimetype, String filename,
			int duration, String transcription) {
		ContentResolver resolver = getContentResolver();

		ContentValues values = new ContentValues();

		long messageId = id;
		String fromPhoneNumber = parseFrom(message
				.getMessageHeader().getFrom());
		if (TextUtils.isEmpty(fromPhoneNumber)) {
			fromPhoneNumber = getString(R.string.unknownCallerName);
		}

		values.put("_id", messageId);
		values.put("msg_from", fromPhoneNumber);
		// Date.parse returns milliseconds since the epoch and throws IllegalArgumentException for
		// a header date it cannot parse.
		values.put("msg_date", Date.parse(message.getMessageHeader().getDate()));
		values.put("is_seen", isSeen ? 1 : 0);
		values.put("importance", message.getMessageHeader().getImportance());
		values.put("sensitivity", message.getMessageHeader().getSensivity());
		values.put("_data", filename);
		values.put("mimetype", mimetype);
		// The duration in seconds is stored in milliseconds, e.g. 12 becomes 12000.
		values.put("duration", (long) duration * ONE_SECOND_IN_MILLIS);
		values.put("description", transcription);

		ContactResult contact = ContactHelper.getDisplayNameForPhoneNumber(this, fromPhoneNumber);
		if (contact != null) {
			values.put("contact_name", contact.getDisplayName());
			values.put("contact_key", contact.getLookupKey());
			values.put("contact_id", contact.getId());
		}

		return resolver.insert(Messages.CONTENT_SUMMARY_URI, values);
	}


	/**
	 * Always throws UnsupportedOperationException.
	 */
	@Override
	protected void changeTuiLanguage(String lang) throws IOException {
		throw new UnsupportedOperationException("Change TUI language is not supported.");
	}

	@Override
	protected void changeTuiPassword(String oldPass, String newPass) throws IOException {
		init();
		try {
			// The old and new PINs go straight to the connector; a 401 only triggers the login
			// broadcast, without an OK result.
			connector.changePin(oldPass, newPass);
			sendResult(MessageResultReceiver.OK);
		} catch (PrirotorConnectorException e) {
			if  (e.getCode() == HttpStatus.SC_UNAUTHORIZED)	 {
				showRegisterInfo();
			} else {
				throw new IOException(e.getMessage());
		
			}
		}
	}

	@Override
	protected void closeNut() throws IOException {
		throw new UnsupportedOperationException("Change TUI language is not supported.");

	}

	@Override
	protected void syncGreetingsFull() throws IOException {
		Log.w(TAG, "Greeting upload is a NOOP. Uploading a greeting should be done ");
	}

	@Override
	protected void upload() throws IOException {
		Log.w(TAG, "Greeting upload is a NOOP.");
	}


	/**
	 * Strips one leading "<", one trailing ">" and everything from the first "@"; "<12345@x>"
	 * becomes "12345". A null sender throws NullPointerException.
	 */
	private static String parseFrom(String from) {
		if (from.startsWith("<")) {
			from = from.substring(1);
		}
		if (from.endsWith(">")) {
			from = from.substring(0, from.length() - 1);
		}
		int index = from.indexOf('@');
		if (index != -1) {
			from = from.substring(0, index);
		}
		return from;
	}
}
