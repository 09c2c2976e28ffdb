/*
 * Serves a SQLite store of messages, message attachments, folders, upload requests, greetings and
 * greeting attachments as an Android content provider. Most public entry points turn the URI into
 * an int code through the static URI_MATCHER and switch to a table-specific helper that reads
 * through SQLiteQueryBuilder or writes through the helper's database. Writes report storage state
 * by broadcasting ACTION_DATABASE_FULL on SQLiteFullException and ACTION_CLEAR_DATABASE_FULL after
 * success. Most database errors are logged and become a null URI or a zero count instead of being
 * thrown. Deletes first collect the _data file paths of the affected rows, then remove the rows,
 * then remove those files from disk.
 */
package com.evtetor.vvm.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MessagesProvider extends ContentProvider {
  /**
   * URI codes returned by URI_MATCHER; they only need to be distinct from each other, and their
   * numeric order carries no meaning.
   */
  private static final int MESSAGE = 1;
  private static final int MESSAGE_SUMMRAY_ID = 14;
  private static final int MESSAGE_PENDING_UPDATE = 15;
  private static final int MESSAGE_URGENT = 16;
  private static final int MESSAGE_SUMMRAY = 4;
  private static final int SEQUENCE = 5;
  /**
   * Besides naming the truncate URI, this value is what delete returns as its count for that URI,
   * so callers see 999 and not the number of rows removed.
   */
  private static final int TRUNCATE_ALL = 999;
  private static final int ATTACHMENT = 7;
  private static final int ATTACHMENT_ID = 8;
  private static final int UPLOAD_REQUEST = 12;
  private static final int UPLOAD_REQUEST_ID = 13;
  private static final String TAG = "vvm";
  /**
   * Filled in the static block at the end; a URI that matches no pattern yields NO_MATCH (-1),
   * which lands in each switch's default branch.
   */
  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  public static final String ACTION_DATABASE_FULL = "com.evtetor.vvm.provider.DATABASE_FULL";
  public static final String ACTION_CLEAR_DATABASE_FULL = "com.evtetor.vvm.provider.CLEAR_DATABASE_FULL";
  /**
   * Created in onCreate; every read and write in this class goes through it, so no other method
   * works before onCreate has run.
   */
  private SQLiteOpenHelper helper;
  static final String TABLE_MESSAGE = "message";
  static final String TABLE_ATTACHMENT = "attachment";
  static final String TABLE_FOLDER = "folder";
  static final String TABLE_SEQUENCE = "sequence";
  static final String TABLE_UPLOAD = "upload_request";
  static final String TABLE_GREETING = "greeting";
  static final String TABLE_GRT_ATTACHMENT = "grt_attachment";
  /**
   * The LEFT JOIN keeps folders that hold no messages, and for those count(m._id) yields 0 because
   * m._id is null.
   */
  static final String TABLE_JOIN_FOLDER_MESSAGE = TABLE_FOLDER + " f LEFT JOIN " + TABLE_MESSAGE + " m ON (f._id = m.folder_id)";
  /**
   * Groups the folder/message join back to one row per folder so that count(m._id) counts the
   * messages of each folder.
   */
  static final String GROUP_BY_FOLDERS = "f._id, f.folder_name, f.folder_name_id, f._key, f.folder_description";
  /**
   * LEFT JOIN keeps messages that have no attachment row, with null attachment columns; a message
   * with two attachments yields two rows.
   */
  static final String TABLE_JOIN_MESSAGE_ATTACHMENT = TABLE_MESSAGE + " LEFT JOIN " + TABLE_ATTACHMENT + " ON (" + TABLE_MESSAGE + "._id = " + TABLE_ATTACHMENT + ".msg_id)";
  static final String TABLE_JOIN_GREETING_ATTACHMENT = TABLE_GREETING + " LEFT JOIN " + TABLE_GRT_ATTACHMENT + " ON (" + TABLE_GREETING + "._id = " + TABLE_GRT_ATTACHMENT + ".grt_id)";
  /**
   * Default projection for the message/attachment join: both tables have _id, so the message id is
   * qualified and the attachment id is exposed under the alias attachment_id.
   */
  private static final String[] MESSAGE_ATTACHMENTS_COLUMNS =
    new String[] {
      "message._id AS _id", "msg_date", "msg_from",
      "contact_name", "contact_id", "contact_key",
      "folder_id", "is_seen", "is_deleted",
      "has_update", "importance", "sensitivity",
      "attachment._id AS attachment_id", "duration",
      "description", "_data", "mimetype" };
  
  /**
   * Default projection for the greeting/greeting-attachment join, with the greeting id qualified
   * to avoid the ambiguous _id.
   */
  private static final String[] GREETING_ATTACHMENTS_COLUMNS =
    new String[] {
      "greeting._id AS _id", "grt_type", "grt_active",
      "is_deleted", "has_update", "_data"};

  /**
   * Default projection for getSequence when the caller passes none.
   */
  private static final String[] SEQUENCE_COLUMN = new String[] { "next_val" };
  
  /**
   * Path column read before deletes so the files on disk can be removed once the rows are gone.
   */
  private static final String[] FILE_NAME_COLUMN = new String[] { "_data" };
  
  /**
   * Read by the delete helper to gather the ids of rows about to be removed, so their child rows'
   * files can be found.
   */
  private static final String[] ID_COLUMN = new String[] {"_id"};

  private static final String WHERE_NOT_DELETED = "is_deleted=0";

  /**
   * A message with no folder or with folder_id 3 counts as inbox for the unseen query.
   */
  private static final String WHERE_IS_INBOX = "(folder_id IS NULL OR folder_id=3)";

  /**
   * Default value for the integer flag columns when an insert leaves them out.
   */
  private static final Long ZERO = new Long(0);

  private static final int MESSAGE_UNSEEN = 3;

  private static final int MESSAGE_ID = 2;

  private static final int FOLDER_ID = 10;

  private static final int FOLDER = 9;

  /**
   * Every URI in the static block is registered under this authority; update also builds URI
   * strings from the same authority by hand, so both must stay in step.
   */
  static final String AUTHORITY = "nl.prirotor.vvm";

  private static final int FOLDER_MESSAGES = 11;

  private static final int MESSAGE_DELETED = 6;
  
  private static final int GREETING = 21;
  
  private static final int GREETING_ID = 22;
  
  private static final int GREETING_SUMMARY = 23;
  
  private static final int GRT_ATTACHMENT = 24;
  
  private static final int GRT_ATTACHMENT_ID = 25;
  
  private static final int FILE_ID = 27;
  

  public boolean onCreate() {
    // The helper is made first because getWritableDatabase below and every later method depend on
    // it.
    helper = new DoubleFolderMessagesDatabaseHelper(getContext());

    SQLiteDatabase db = null;
    try {
      // Opens the database eagerly so that a failure shows up at startup and is announced by
      // broadcast instead of on the first request.
      db = helper.getWritableDatabase();
      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
    } catch (SQLiteException fe) {
      Log.e(TAG, "Database full.", fe);
      sendBroadcast(ACTION_DATABASE_FULL);
    }

    return db != null;
  }

  /**
   * Maps list URIs to the dir type and single-row URIs to the item type; a file URI gets the
   * stored mimetype of its attachment. URIs not listed here, such as folder, attachment, upload,
   * sequence and truncate, reach the default branch and yield null.
   */
  public String getType(Uri uri) {
    String type;
    switch (URI_MATCHER.match(uri)) {
      case MESSAGE:
      case MESSAGE_UNSEEN:
      case MESSAGE_SUMMRAY:
      case MESSAGE_DELETED:
      case MESSAGE_URGENT:
      case FOLDER_MESSAGES:
      case GREETING:
      case GREETING_SUMMARY: 
      case GRT_ATTACHMENT:
        type = "vnd.android.cursor.dir/com.evtetor.vvm";
        break;
      case MESSAGE_ID:
      case MESSAGE_SUMMRAY_ID:
      case GREETING_ID: 
      case GRT_ATTACHMENT_ID:
        type = "vnd.android.cursor.item/com.evtetor.vvm";
        break;
      case FILE_ID:
        type = getAttachmentMimeType(uri);
        break;
      default:
        Log.d(TAG, "Invalid uri type " + uri);
        // The assert only fires when assertions are enabled; otherwise the method goes on and
        // returns null.
        assert false : "Dude - Check this method!";
        type = null;
    }

    return type;
  }
  
  private String getAttachmentMimeType(Uri uri) {
    // Appends the file URI's last segment, the message id, to the summary URI and runs it through
    // this provider's own query, asking only for the mimetype column.
    Cursor attachment = query(Uri.withAppendedPath(Messages.getContentSummaryUri(getContext()), uri.getLastPathSegment()), 
                              new String[] {"mimetype"}, null, null, null);
    
    String mimetype = null;
    if (attachment != null) {
      // Only the first row is read; with no cursor or no row the result stays null.
      if (attachment.moveToFirst()) {
        mimetype = attachment.getString(0);
      }
      attachment.close();
    }
    
    return mimetype;
  }

  /**
   * Each branch picks a table or join and ANDs the caller's selection with the URI's own filter
   * through concatSelections. Ids come from ContentUris.parseId; the # patterns guarantee they are
   * digits, so they can be pasted into SQL unquoted. Unmatched URIs, the pending-update URI and
   * the truncate URI leave the cursor null.
   */
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    Cursor cursor = null;
    switch (URI_MATCHER.match(uri)) {
      case MESSAGE:
        cursor = getAll(TABLE_MESSAGE, projection, selection, selectionArgs, sortOrder);
        break;
      case MESSAGE_ID:
        String idMessageSelection = "_id=" + ContentUris.parseId(uri);
        cursor = getAll(TABLE_MESSAGE, projection, concatSelections(selection, idMessageSelection), selectionArgs, sortOrder);
        break;
      case MESSAGE_DELETED:
        cursor = getMessagesDeleted(projection, selection, selectionArgs, sortOrder);
        break;
      case MESSAGE_UNSEEN:
        // The inbox and not-deleted filters go before the caller's part and getMessagesUnseen
        // appends is_seen = 0; e.g. selection msg_from='x' becomes (folder_id IS NULL OR
        // folder_id=3) AND is_deleted=0 AND msg_from='x' AND is_seen = 0.
        cursor = getMessagesUnseen(projection, concatSelections(WHERE_IS_INBOX + " AND " + WHERE_NOT_DELETED, selection), selectionArgs, sortOrder);
        break;
      case MESSAGE_SUMMRAY:
        cursor = getMessagesFull(TABLE_JOIN_MESSAGE_ATTACHMENT, projection, concatSelections(WHERE_NOT_DELETED, selection), selectionArgs, sortOrder, true);
        break;
      case MESSAGE_SUMMRAY_ID:
        // Qualified with the table name because both sides of the join carry an _id column.
        String idSummarySelection = TABLE_MESSAGE + "._id=" + ContentUris.parseId(uri);
        cursor = getMessagesFull(TABLE_JOIN_MESSAGE_ATTACHMENT, projection, concatSelections(idSummarySelection, selection), selectionArgs, sortOrder, true);
        break;
      case MESSAGE_URGENT:
        cursor = getMessagesUrgent(projection, selection, selectionArgs, sortOrder);
        break;
      case MESSAGE_PENDING_UPDATE:
        break;
      case SEQUENCE:
        // Each query of this URI advances the sequence before reading it; the caller's selection
        // and sort order are ignored.
        cursor = getSequence(projection);
        break;
      case TRUNCATE_ALL:
        break;
      case FOLDER:
        cursor = getFolders(projection, selection, selectionArgs, sortOrder);
        break;
      case FOLDER_ID:
        String idFolderSelection = "_id=" + ContentUris.parseId(uri);
        cursor = getFolders(projection, concatSelections(selection, idFolderSelection), selectionArgs, sortOrder);
        break;
      case ATTACHMENT:
        cursor = getAll(TABLE_ATTACHMENT, projection, selection, selectionArgs, sortOrder);
        break;
      case ATTACHMENT_ID:
        String idAttSelection = "_id=" + ContentUris.parseId(uri);
        cursor = getAll(TABLE_ATTACHMENT, projection, concatSelections(selection, idAttSelection), selectionArgs, sortOrder);
        break;
      case UPLOAD_REQUEST:
        cursor = getAll(TABLE_UPLOAD, projection, selection, selectionArgs, sortOrder);
        break;
      case UPLOAD_REQUEST_ID:
        String idUploadSelection = "_id=" + ContentUris.parseId(uri);
        cursor = getAll(TABLE_UPLOAD, projection, concatSelections(selection, idUploadSelection), selectionArgs, sortOrder);
        break;
      case FOLDER_MESSAGES:
        // For folder/#/message, segment 1 is the folder id, which the # pattern guarantees to be
        // numeric.
        String folderSelection = "folder_id = " + uri.getPathSegments().get(1);
        cursor = getMessagesFull(TABLE_JOIN_MESSAGE_ATTACHMENT, projection, concatSelections(selection, folderSelection), selectionArgs, sortOrder, true);
        break;
      case GREETING: 
        cursor = getAll(TABLE_GREETING, projection, selection, selectionArgs, sortOrder);
        break; 
      case GREETING_ID:
        String idGrtSelection = "_id=" + ContentUris.parseId(uri);
        cursor = getAll(TABLE_GREETING, projection, concatSelections(selection, idGrtSelection), selectionArgs, sortOrder);
        break;
      case GREETING_SUMMARY:
        // Passing false makes getMessagesFull use the greeting column defaults instead of the
        // message ones.
        cursor = getMessagesFull(TABLE_JOIN_GREETING_ATTACHMENT, projection, concatSelections(WHERE_NOT_DELETED, selection), selectionArgs, sortOrder, false);
        break;
      case GRT_ATTACHMENT: 
        cursor = getAll(TABLE_GRT_ATTACHMENT, projection, selection, selectionArgs, sortOrder);
        break; 
      case GRT_ATTACHMENT_ID:
        String idGrtAttSelection = "_id=" + ContentUris.parseId(uri);
        cursor = getAll(TABLE_GRT_ATTACHMENT, projection, concatSelections(selection, idGrtAttSelection), selectionArgs, sortOrder);
        break;
      // Describes the audio file of a message as a one-row cursor with name, size and type,
      // ignoring the caller's projection. The file is found through the attachment's msg_id, so
      // the number in file/# is a message id, not an attachment id.
      case FILE_ID:
        String idFileSelection = "msg_id=" + ContentUris.parseId(uri);
        Cursor attachmentCursor = getAll(TABLE_ATTACHMENT, new String[] {"_data", "mimetype"}, concatSelections(selection, idFileSelection), selectionArgs, sortOrder);
        File file = null;
        String mimeType = null;
        String fileName = "audio";
        // Only the first attachment row is used when a message has several; with no row the cursor
        // stays null.
        if (attachmentCursor != null && attachmentCursor.moveToFirst()) {
          String messageFileName = attachmentCursor.getString(0);
          mimeType = attachmentCursor.getString(1);
          String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType );
          // When MimeTypeMap knows no extension for the stored mimetype, the name becomes
          // audio.amr; a known type gives audio plus its mapped extension.
          if (fileExtension == null) {
            fileExtension = "amr";
          }
          fileName += "." + fileExtension;
          // File.length() reports 0 for a path that no longer exists, so the size column does not
          // prove the file is present.
          file = new File(messageFileName);
        }
        if (attachmentCursor != null) {
          attachmentCursor.close();
        }
        if (file != null) {
          MatrixCursor mc = new MatrixCursor(new String[] { "name", "size", "type" });
          mc.addRow(new Object[] { fileName, file.length(), mimeType });
          cursor = mc;
        }
        break;
    }

    if (cursor != null) {
      // Registers the request URI so the cursor's observers hear notifyChange calls made by
      // insert, update and delete on that URI.
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }
    return cursor;
  }
  
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    switch (URI_MATCHER.match(uri)) {
      case FILE_ID:
        String idFileSelection = "msg_id=" + ContentUris.parseId(uri);
        Cursor attachmentCursor = getAll(TABLE_ATTACHMENT, new String[] {"_data"}, idFileSelection, null, null);
        if (attachmentCursor != null && attachmentCursor.moveToFirst()) {
          String messageFileName = attachmentCursor.getString(0);
          // The cursor is closed before the file is opened, so it is released even if opening
          // throws.
          attachmentCursor.close();
          File f = new File(messageFileName);
          Log.v(TAG, "READ FILE");
          return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } 
        if (attachmentCursor != null) {
          attachmentCursor.close();
        }
        break;
      default:
        Log.w(TAG, "Invalid URI " + uri);
        break;
    }
    // Reached for non-file URIs and for a message with no attachment row; the base ContentProvider
    // implementation throws FileNotFoundException.
    return super.openFile(uri, mode);
  }

  /**
   * Routes to a per-type inserter that returns the new row's URI or null on a database error. The
   * required-field checks throw SQLException before those inserters enter their try blocks, so a
   * missing mandatory field reaches the caller as an exception, not as null.
   */
  public Uri insert(Uri uri, ContentValues values) {
    Uri result = null;
    switch (URI_MATCHER.match(uri)) {
      case MESSAGE:
        result = insertMessage(values);
        break;
      case MESSAGE_SUMMRAY:
        result = insertMessageWithAttachment(values);
        break;
      case FOLDER:
        result = insertFolder(values);
        break;
      case ATTACHMENT:
        result = insertAttachment(values);
        break;
      case UPLOAD_REQUEST:
        result = insertUploadRequest(values);
        if (result != null) {
          // Upload requests also notify the upload list URI, so observers of the whole list hear
          // about the new row, not only those of the row URI.
          getContext().getContentResolver().notifyChange(Messages.UploadRequests.CONTENT_URI, null);
        }
        break;
      case GREETING: 
        result = insertGreeting(values);
        break;
      case GREETING_SUMMARY:
        result = insertGreetingWithAttachment(values);
        break;
      case GRT_ATTACHMENT:
        result = insertGrtAttachment(values);
        break;
      default:
        Log.e(TAG, "Invalid insert request: " + uri);
    }
    
    if (result != null) {
      // Notification fires only on success, on the URI returned for the new row.
      getContext().getContentResolver().notifyChange(result, null);
    }
    return result;
  }

  /**
   * Runs insert for every row inside one transaction on the helper's database; the per-type
   * inserters get the same database object from the helper, so their own work joins this
   * transaction. An empty array commits nothing and returns 0.
   */
  public int bulkInsert(Uri uri, ContentValues[] values) {
    int quantity = 0;

    try {
      // Errors from opening the database or starting and ending the transaction are handled by the
      // outer catches below.
      SQLiteDatabase db = helper.getWritableDatabase();
      db.beginTransaction();
      try {
            
        for(int i = 0, len = values.length; i < len; i++) {
          // A row that fails rolls the whole batch back, as a thrown SQLException does.
          if (insert(uri, values[i]) == null) {
            throw new SQLException("Failed to insert row " + i);
          }
          quantity++;
        }
           
        db.setTransactionSuccessful();
      } catch (SQLException sqle) {
        return 0;
      } finally {
        db.endTransaction();
      }
      
      // Reached only after a committed batch, so the clear broadcast means every row went in.
      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
    } catch (SQLiteFullException dbFull) {
      Log.e(TAG, "Database full.", dbFull);
      sendBroadcast(ACTION_DATABASE_FULL);
      quantity = 0;
    } catch (SQLiteConstraintException ce) {
      quantity = 0;
      Log.e(TAG, "Constraint integrity violated.", ce);
    } catch (SQLiteException fe) {
      quantity = 0;
      Log.e(TAG, "Failed to execute SQL statement.", fe);
    } catch (Exception fe) {
      quantity = 0;
      Log.e(TAG, "Failed to truncate db.", fe);
    }

    return quantity;
  }

  /**
   * List URIs delete from the table named by path segment 0, which the matcher limits to the six
   * registered table names; item URIs add _id from segment 1. Notification fires only when
   * something was removed.
   */
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int count = 0;
    switch (URI_MATCHER.match(uri)) {
      case MESSAGE:
      case ATTACHMENT: 
      case FOLDER: 
      case UPLOAD_REQUEST:
      case GREETING: 
      case GRT_ATTACHMENT:
        // Segment 0 of these patterns is exactly the table name, so it can be handed straight to
        // the delete helper.
        String table = uri.getPathSegments().get(0);
        count = delete(table, selection, selectionArgs);
        break;
      case MESSAGE_ID:
      case ATTACHMENT_ID: 
      case FOLDER_ID:
      case UPLOAD_REQUEST_ID:
      case GREETING_ID:
      case GRT_ATTACHMENT_ID:
        table = uri.getPathSegments().get(0);
        String id = "_id=" + uri.getPathSegments().get(1);
        count = delete(table, concatSelections(selection, id), selectionArgs);
        break;
      case TRUNCATE_ALL:
        truncateAll();
        // Truncation notifies the messages URI instead of the truncate URI, and the fixed count of
        // 999 always makes the notification below fire.
        uri = Messages.CONTENT_URI;
        count = TRUNCATE_ALL;
        break;
      default:
        Log.e(TAG, "Invalid delete request: " + uri);
    }

    if (count > 0) {
      getContext().getContentResolver().notifyChange(uri, null);
    }

    return count;
  }

  /**
   * Takes the table from path segment 0 and the row id from segment 1; SQLite column names ignore
   * case, so _ID matches _id. Successful updates notify the request URI with syncToNetwork set,
   * and message updates also notify the attachments URI. The checks for _id and msg_id in values
   * throw SQLException to the caller instead of returning 0.
   */
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
    int count = 0;
    List<String> pathSegments = uri.getPathSegments();
    String table = null;
    String id = null;
    if (!pathSegments.isEmpty()) {
      table = pathSegments.get(0);
    }

    if (pathSegments.size() > 1) {
      id = "_ID=" + pathSegments.get(1);
    }
    
    switch (URI_MATCHER.match(uri)) {
      case MESSAGE:
        count = update(table, values, selection, selectionArgs);
        // Runs even when count is 0, since it looks only at the values and not at the result.
        notifyPendingMessageUpdate(values);
        break;
      case MESSAGE_ID:
        count = update(table, values, concatSelections(selection, id), selectionArgs);
        notifyPendingMessageUpdate(values);
        break;
      case FOLDER: 
      case UPLOAD_REQUEST: 
        count = update(table, values, selection, selectionArgs);
        break;
      case FOLDER_ID: 
      case UPLOAD_REQUEST_ID: 
        count = update(table, values, concatSelections(selection, id), selectionArgs);
        break;
      case ATTACHMENT: 
        // Rejects values that would move an attachment to another message.
        checkAttachmentUpdate(values);
        count = update(table, values, selection, selectionArgs);
        break;
      case ATTACHMENT_ID:
        checkAttachmentUpdate(values);
        count = update(table, values, concatSelections(selection, id), selectionArgs);
        break;
      case GREETING_ID:
        // No break: the item case adds its id filter and falls through to share the update and
        // notification code with the list case.
        selection = concatSelections(selection, id);
      case GREETING:
        table = pathSegments.get(0);
        count = update(table, values, selection, selectionArgs);
        // A greeting update that sets has_update to 1 also notifies the greetings-updated URI.
        if (count > 0 && values != null && values.containsKey("has_update")) {
          if (values.getAsInteger("has_update") == 1) {
            getContext().getContentResolver().notifyChange(Greetings.CONTENT_UPDATED_URI, null);
          }
        }
        break;
      default:
        Log.e(TAG, "Invalid update request: " + uri);
    }
    if (count > 0) {
      getContext().getContentResolver().notifyChange(uri, null, true);
      // Any URI whose path starts with the message table name also refreshes observers of the
      // attachments URI, since message rows appear in the message/attachment join views.
      if (uri.toString().startsWith("content://nl.prirotor.vvm/" + TABLE_MESSAGE)) {
        Uri baseUri = Uri.parse("content://nl.prirotor.vvm/attachments");
        getContext().getContentResolver().notifyChange(baseUri, null, true);
      }
    }
    return count;
  }

  /**
   * Plain query of one table or join; the caller owns the cursor and must close it, and no
   * notification URI is set here.
   */
  private Cursor getAll(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(table);
    SQLiteDatabase db = helper.getReadableDatabase();
    return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
  }
  
  /**
   * The flag picks the message or the greeting default columns and bare-_id qualification for the
   * joined tables.
   */
  private Cursor getMessagesFull(String tables, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean areVoicemails) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(tables);
    SQLiteDatabase db = helper.getReadableDatabase();
    return qb.query(db,
                    areVoicemails ? handleMessageAttachmentColumns(projection) : handleGreetingAttachmentColumns(projection),
                    selection, selectionArgs, null, null, sortOrder);
  }
  
  private Cursor getMessagesUnseen(String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {

    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(TABLE_JOIN_MESSAGE_ATTACHMENT);
    SQLiteDatabase db = helper.getReadableDatabase();

    // The unseen filter is appended after whatever selection the caller built.
    return qb.query(db, handleMessageAttachmentColumns(projection), concatSelections(selection, "is_seen = 0"), selectionArgs, null, null, sortOrder);
  }
  
  private Cursor getMessagesDeleted(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(TABLE_JOIN_MESSAGE_ATTACHMENT);
    SQLiteDatabase db = helper.getReadableDatabase();
    
    // Unlike the summary views, this one asks for deleted rows, so it does not use the not-deleted
    // filter.
    return qb.query(db, handleMessageAttachmentColumns(projection), concatSelections(selection, "is_deleted = 1"), selectionArgs, null, null, sortOrder);
  }
  
  private Cursor getMessagesUrgent(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(TABLE_JOIN_MESSAGE_ATTACHMENT);
    SQLiteDatabase db = helper.getReadableDatabase();
    
    // Only rows whose importance equals the exact string High match; the comparison is
    // case-sensitive under SQLite's default collation.
    return qb.query(db, handleMessageAttachmentColumns(projection), concatSelections(selection, "importance = 'High'"), selectionArgs, null, null, sortOrder);
  }

  /**
   * Increments next_val and then reads it on the same writable database, so each query hands out a
   * new value; e.g. a stored 7 becomes 8 and 8 is returned. The increment and the read are not
   * wrapped in a transaction.
   */
  private Cursor getSequence(String[] projection) {
    SQLiteDatabase db = helper.getWritableDatabase();

    db.execSQL("UPDATE " + TABLE_SEQUENCE + " SET next_val = next_val + 1;");

    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(TABLE_SEQUENCE);

    return qb.query(db, projection != null ? projection : SEQUENCE_COLUMN, null, null, null, null, null);
  }

  /**
   * Collects the file paths of all attachment, upload and greeting-attachment rows first, because
   * they cannot be read once the rows are gone. All rows are then deleted in one transaction, and
   * the files are removed only after it commits, so a failed transaction leaves the files in
   * place. Errors are only logged, so delete still reports 999.
   */
  private void truncateAll() {
    try {
      SQLiteDatabase db = helper.getWritableDatabase();
      Cursor c = null;
      ArrayList<String> files = new ArrayList<String>();

      try {
        c = getAll(TABLE_ATTACHMENT, FILE_NAME_COLUMN, null, null, null);
        while (c.moveToNext()) {
          files.add(c.getString(0));
        }

        c.close();
        c = getAll(TABLE_UPLOAD, FILE_NAME_COLUMN, null, null, null);
        while (c.moveToNext()) {
          files.add(c.getString(0));
        }
        c.close();
        // The third cursor is left open on purpose; the finally block closes whichever cursor c
        // holds last.
        c = getAll(TABLE_GRT_ATTACHMENT, FILE_NAME_COLUMN, null, null, null);
        while (c.moveToNext()) {
          files.add(c.getString(0));
        }
        
      } finally {
        if (c != null) {
          c.close();
        }
      }
      
      db.beginTransaction();
      try {
        db.execSQL("DELETE FROM " + TABLE_ATTACHMENT);
        db.execSQL("DELETE FROM " + TABLE_GRT_ATTACHMENT);
        // Folders that have a folder_name_id survive the truncation; only those without one are
        // removed.
        db.execSQL("DELETE FROM " + TABLE_FOLDER + " WHERE folder_name_id IS NULL");
        db.execSQL("DELETE FROM " + TABLE_MESSAGE);
        db.execSQL("DELETE FROM " + TABLE_GREETING);
        db.execSQL("DELETE FROM " + TABLE_UPLOAD);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      
      // Runs only after the rows are deleted, so a path is never removed while its row still
      // exists.
      for (int i = 0, len = files.size(); i < len; i++) {
        deleteFile(files.get(i));
      }
      
      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
    } catch (SQLiteFullException dbFull) {
      Log.e(TAG, "Database full.", dbFull);
      sendBroadcast(ACTION_DATABASE_FULL);
    } catch (SQLiteConstraintException ce) {
      Log.e(TAG, "Constraint integrity violated.", ce);
    } catch (SQLiteException fe) {
      Log.e(TAG, "Failed to execute SQL statement.", fe);
    } catch (Exception fe) {
      Log.e(TAG, "Failed to truncate db.", fe);
    }
  }

  /**
   * With a projection that does not ask for _count, the folder table is queried alone. Otherwise
   * it uses the folder/message join, grouped per folder, with _count computed as count(m._id). The
   * caller's projection array is modified in place.
   */
  private Cursor getFolders(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    SQLiteDatabase db = helper.getReadableDatabase();

    // Prepared for the join path only: a bare _id becomes f._id, e.g. _id=4 becomes f._id=4, while
    // folder_id=4 stays as it is.
    String s = fixAmbiguousIdColumn(selection, "f");

    if (projection != null && projection.length != 0 && !hasColumn(projection, "_count")) {
      qb.setTables(TABLE_FOLDER);
      // the folder table stands alone here, without the alias f
      return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    } else {
      qb.setTables(TABLE_JOIN_FOLDER_MESSAGE);

      if (projection == null || projection.length == 0) {
        // With no projection, all folder columns plus the per-folder message count are returned.
        projection = new String[] { "f.*", "count(m._id) AS _count" };
      } else {
        // Replace _count by count(m._id) AS _count
        for(int i = 0, len = projection.length; i < len; i++) {
          if (projection[i].equalsIgnoreCase("_count"))
            projection[i] = "count(m._id) AS _count";
        }

        // Qualifies a bare _id in the projection with the folder alias; the rewritten _count entry
        // does not equal _id and stays untouched.
        fixAmbiguousIdColumn(projection, "f");
      }
      return qb.query(db, projection, s, selectionArgs, GROUP_BY_FOLDERS, null, sortOrder);
    }
  }

  /**
   * Fills in default columns and inserts one message row, returning the message URI with the new
   * id or null on a database error. The defaults are written into the caller's ContentValues.
   */
  private Uri insertMessage(ContentValues values) throws SQLException {
    Uri uri = null;
    checkInsertMessage(values);

    try {
      long id = helper.getWritableDatabase().insertOrThrow(TABLE_MESSAGE, null, values);
      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
      uri = ContentUris.withAppendedId(Messages.CONTENT_URI, id);
    } catch (SQLiteFullException dbFull) {
      Log.e(TAG, "Database full.", dbFull);
      sendBroadcast(ACTION_DATABASE_FULL);
    } catch (SQLiteConstraintException ce) {
      Log.e(TAG, "Constraint integrity violated.", ce);
    } catch (SQLiteException fe) {
      Log.e(TAG, "Failed to execute SQL statement.", fe);
    } catch (Exception fe) {
      Log.e(TAG, "Failed to insert message.", fe);
    }

    return uri;
  }

  /**
   * Sets msg_date to the current time in milliseconds and the is_seen, is_deleted and has_update
   * flags to 0 when the caller leaves them out; values already present are kept.
   */
  private static void checkInsertMessage(ContentValues values) {
    if (!values.containsKey("msg_date")) {
      values.put("msg_date", System.currentTimeMillis());
    }

    if (!values.containsKey("is_seen")) {
      values.put("is_seen", ZERO);
    }

    if (!values.containsKey("is_deleted")) {
      values.put("is_deleted", ZERO);
    }

    if (!values.containsKey("has_update")) {
      values.put("has_update", ZERO);
    }
  }

  /**
   * Validates the required columns, then inserts one attachment row; the validation throws before
   * the try, so only database errors become null.
   */
  private Uri insertAttachment(ContentValues values) throws SQLException {
    Uri uri = null;
    checkInsertAttachment(values);

    try {
      long id = helper.getWritableDatabase().insertOrThrow(TABLE_ATTACHMENT, null, values);
      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
      uri = ContentUris.withAppendedId(Messages.Attachments.CONTENT_URI, id);
    } catch (SQLiteFullException dbFull) {
      Log.e(TAG, "Database full.", dbFull);
      sendBroadcast(ACTION_DATABASE_FULL);
    } catch (SQLiteConstraintException ce) {
      Log.e(TAG, "Constraint integrity violated.", ce);
    } catch (SQLiteException fe) {
      Log.e(TAG, "Failed to execute SQL statement.", fe);
    } catch (Exception fe) {
      Log.e(TAG, "Failed to insert attachment.", fe);
    }

    return uri;
  }

  /**
   * An attachment needs its message id, file path and mimetype; any one missing throws
   * SQLException.
   */
  private static void checkInsertAttachment(ContentValues values) {
    if (!values.containsKey("msg_id")) {
      throw new SQLException("Missing field: msg_id");
    }

    if (!values.containsKey("_data")) {
      throw new SQLException("Missing field: _data");
    }

    if (!values.containsKey("mimetype")) {
      throw new SQLException("Missing field: mimetype");
    }
  }
  
  private Uri insertFolder(ContentValues values) throws SQLException {
    Uri uri = null;
    // A folder must have at least one of the two name columns; truncateAll keeps the folders that
    // have a folder_name_id.
    if (!values.containsKey("folder_name") && !values.containsKey("folder_name_id")) {
      throw new SQLException("Missing field: either folder_name or folder_name_id must be given");
    }

    try {
      long id = helper.getWritableDatabase().insertOrThrow(TABLE_FOLDER, null, values);
      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
      uri = ContentUris.withAppendedId(Messages.Folders.CONTENT_URI, id);
    } catch (SQLiteFullException dbFull) {
      Log.e(TAG, "Database full.", dbFull);
      sendBroadcast(ACTION_DATABASE_FULL);
    } catch (SQLiteConstraintException ce) {
      Log.e(TAG, "Constraint integrity violated.", ce);
    } catch (SQLiteException fe) {
      Log.e(TAG, "Failed to execute SQL statement.", fe);
    } catch (Exception fe) {
      Log.e(TAG, "Failed to insert folder.", fe);
    }

    return uri;
  }
  
  /**
   * An upload request needs a file path and a mimetype; success also triggers the extra
   * upload-list notification in insert.
   */
  private Uri insertUploadRequest(ContentValues values) throws SQLException {
    Uri uri = null;
    if (!values.containsKey("_data")) {
      throw new SQLException("Missing field: _data");
    }

    if (!values.containsKey("mimetype")) {
      throw new SQLException("Missing field: mimetype");
    }

    try {
      long id = helper.getWritableDatabase().insertOrThrow(TABLE_UPLOAD, null, values);
      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
      uri = ContentUris.withAppendedId(Messages.UploadRequests.CONTENT_URI, id);
    } catch (SQLiteFullException dbFull) {
      Log.e(TAG, "Database full.", dbFull);
      sendBroadcast(ACTION_DATABASE_FULL);
    } catch (SQLiteConstraintException ce) {
      Log.e(TAG, "Constraint integrity violated.", ce);
    } catch (SQLiteException fe) {
      Log.e(TAG, "Failed to execute SQL statement.", fe);
    } catch (Exception fe) {
      Log.e(TAG, "Failed to insert upload request.", fe);
    }

    return uri;
  }
  
  /**
   * Takes one ContentValues carrying both message and attachment columns and splits it: aValues
   * gets a copy without the message columns, while the caller's values lose the attachment columns
   * and serve as the message row. Both rows go in one transaction, so both are stored or neither
   * is. The result is the summary URI for the new message id.
   */
  private Uri insertMessageWithAttachment(ContentValues values)  {
    Uri uri = null;
    checkInsertMessage(values);
    ContentValues aValues = new ContentValues();
    aValues.putAll(values);
    // _id is dropped only from the attachment copy, so a caller-supplied _id still sets the
    // message row's id.
    aValues.remove("_id");
    aValues.remove("contact_id");
    aValues.remove("contact_key");
    aValues.remove("contact_name");
    aValues.remove("folder_id");
    aValues.remove("msg_from");
    aValues.remove("is_deleted");
    aValues.remove("is_seen");
    aValues.remove("msg_date");
    aValues.remove("has_update");
    aValues.remove("importance");
    aValues.remove("sensitivity");
    
    values.remove("duration");
    values.remove("description");
    values.remove("_data");
    // msg_id belongs to the attachment and is set below from the new message id, so any caller
    // value is dropped from the message columns.
    values.remove("msg_id");
    values.remove("mimetype");
    

    try {
      long id;
      SQLiteDatabase db = helper.getWritableDatabase();
      db.beginTransaction();
      try {
        id = db.insertOrThrow(TABLE_MESSAGE, null, values);
        aValues.put("msg_id", id);
        // Checked inside the transaction: a missing _data or mimetype throws SQLException, which
        // the generic catch below logs, rolling back the message row and returning null.
        checkInsertAttachment(aValues);
        db.insertOrThrow(TABLE_ATTACHMENT, null, aValues);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
      uri = ContentUris.withAppendedId(Messages.CONTENT_SUMMARY_URI, id);
    } catch (SQLiteFullException dbFull) {
      Log.e(TAG, "Database full.", dbFull);
      sendBroadcast(ACTION_DATABASE_FULL);
    } catch (SQLiteConstraintException ce) {
      Log.e(TAG, "Constraint integrity violated.", ce);
    } catch (SQLiteException fe) {
      Log.e(TAG, "Failed to execute SQL statement.", fe);
    } catch (Exception fe) {
      Log.e(TAG, "Failed to insert message.", fe);
    } 
    return uri;
  }
  
  /**
   * Before deleting from the given table, gathers the file paths that go with the rows to be
   * removed. For messages, greetings and folders it first reads the matching ids, then finds the
   * child attachment rows by msg_id, grt_id or folder_id IN that list; for attachment and upload
   * tables it reads _data directly. Only the named table's rows are deleted here, then the
   * gathered files.
   */
  private int delete(String table, String selection, String[] selectionArgs) {
    int delete;
    try {
      SQLiteDatabase db = helper.getWritableDatabase();
      
      Cursor c = null;
      ArrayList<String> filenames = new ArrayList<String>();
      try {
        if (TABLE_MESSAGE.equalsIgnoreCase(table)) {
          c = getAll(TABLE_MESSAGE, ID_COLUMN, selection, selectionArgs, null);
          // The id cursor must be fresh, since buildIdList reads from its current position; e.g.
          // ids 4 and 9 give msg_id IN (4,9).
          StringBuilder where = buildIdList(c, 0);
          c.close();
          c = null;
          // With no matching rows the list is empty and no second query runs, so no files are
          // collected.
          if (where.length() > 0) {
            where.insert(0, "msg_id IN (");
            where.append(')');
            c = getAll(TABLE_ATTACHMENT, FILE_NAME_COLUMN, where.toString(), null, null);
          }
        } else if (TABLE_GREETING.equalsIgnoreCase(table)) {
          c = getAll(TABLE_GREETING, ID_COLUMN, selection, selectionArgs, null);
          StringBuilder where = buildIdList(c, 0);
          c.close();
          c = null;
          if (where.length() > 0) {
            where.insert(0, "grt_id IN (");
            where.append(')');
            c = getAll(TABLE_GRT_ATTACHMENT, FILE_NAME_COLUMN, where.toString(), null, null);
          }
        }  else if (TABLE_FOLDER.equalsIgnoreCase(table)) {
          c = getAll(TABLE_FOLDER, ID_COLUMN, selection, selectionArgs, null);
          StringBuilder where = buildIdList(c, 0);
          c.close();
          c = null;
          if (where.length() > 0) {
            where.insert(0, "folder_id IN (");
            where.append(')');
            // Folder deletes look through the message/attachment join, because attachments refer
            // to messages, not to folders.
            c = getAll(TABLE_JOIN_MESSAGE_ATTACHMENT, FILE_NAME_COLUMN, where.toString(), null, null);
          }
        } else if (TABLE_ATTACHMENT.equalsIgnoreCase(table)) {
          c = getAll(TABLE_ATTACHMENT, FILE_NAME_COLUMN, selection, selectionArgs, null);
        } else if (TABLE_GRT_ATTACHMENT.equalsIgnoreCase(table)) {
          c = getAll(TABLE_GRT_ATTACHMENT, FILE_NAME_COLUMN, selection, selectionArgs, null);
        } else if (TABLE_UPLOAD.equalsIgnoreCase(table)) {
          c = getAll(TABLE_UPLOAD, FILE_NAME_COLUMN, selection, selectionArgs, null);
        }
        if (c != null) {
          while (c.moveToNext()) {
            filenames.add(c.getString(0));
          }
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }

      delete = db.delete(table, selection, selectionArgs);

      // Files are removed only when rows were deleted or when the whole table was targeted by a
      // null selection.
      if (delete > 0 || selection == null) {
        for(int i = 0, len = filenames.size(); i < len ; i++) {
          deleteFile(filenames.get(i));
        }
      }

      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
    } catch (SQLiteFullException dbFull) {
      Log.e(TAG, "Database full.", dbFull);
      sendBroadcast(ACTION_DATABASE_FULL);
      delete = 0;
    } catch (SQLiteConstraintException ce) {
      Log.e(TAG, "Constraint integrity violated.", ce);
      delete = 0;
    } catch (SQLiteException fe) {
      Log.e(TAG, "Failed to execute SQL statement.", fe);
      delete = 0;
    } catch (Exception fe) {
      Log.e(TAG, "Failed to delete db entry.", fe);
      delete = 0;
    }
    return delete;
  }

  private int update(String table, ContentValues values, String selection, String[] selectionArgs) {
    int i = 0;
    // Changing a row's id is refused; the SQLException is thrown before the try, so it reaches the
    // caller.
    if (values.containsKey("_id"))
      throw new SQLException("Illegal column for update: _ID");

    try {
      SQLiteDatabase db = helper.getWritableDatabase();

      // The clear broadcast goes out before the update runs; if the update then hits a full
      // database, a full broadcast follows it.
      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
      i = db.update(table, values, selection, selectionArgs);
    } catch (SQLiteFullException dbFull) {
      Log.e(TAG, "Database full.", dbFull);
      sendBroadcast(ACTION_DATABASE_FULL);
    } catch (SQLiteConstraintException ce) {
      Log.e(TAG, "Constraint integrity violated.", ce);
    } catch (SQLiteException fe) {
      Log.e(TAG, "Failed to execute SQL statement.", fe);
    } catch (Exception fe) {
      Log.e(TAG, "Failed to update db entry.", fe);
    }
    return i;
  }

  private void checkAttachmentUpdate(ContentValues values) {
    if (values.containsKey("msg_id"))
      throw new SQLException("Illegal column for update: msg_id");
  }

  /**
   * Notifies the pending-update URI only when has_update is being set to exactly 1.
   */
  private void notifyPendingMessageUpdate(ContentValues values) {
    if (values.containsKey("has_update")) {
      if (values.getAsLong("has_update") == 1) {
        getContext().getContentResolver().notifyChange(Messages.CONTENT_PENDING_UPDATE_URI, null);
      }
    }
  }

  /**
   * A null projection gets the default message/attachment columns; a given one has its bare _id
   * entries qualified with the message table, in place in the caller's array.
   */
  private String[] handleMessageAttachmentColumns(String[] projection) {
    if (projection == null) {
      projection = MESSAGE_ATTACHMENTS_COLUMNS;
    } else {
      fixAmbiguousIdColumn(projection, TABLE_MESSAGE);
    }

    return projection;
  }
  
  private String[] handleGreetingAttachmentColumns(String[] projection) {
    if (projection == null) {
      projection = GREETING_ATTACHMENTS_COLUMNS;
    } else {
      fixAmbiguousIdColumn(projection, TABLE_GREETING);
    }

    return projection;
  }

  /* friend */ static void fixAmbiguousIdColumn(String[] projection, String table) {
    // Only exact, case-sensitive _id entries are rewritten, so entries such as _ID or _id AS x
    // stay unchanged.
    for(int i = 0, len = projection.length; i < len; i++) {
      if (projection[i].equals("_id")) {
        projection[i] = table + "._id";
      }
    }
  }

  /* friend */ static String fixAmbiguousIdColumn(String selection, String table) {
    // only a column named _id on its own, not folder_id or an already qualified x._id
    return selection != null ? selection.replaceAll("(?<![\\w.])_id\\b", table + "._id") : selection;
  }

  /**
   * Builds a comma-separated list of the column's values from the cursor's current position to its
   * end; isLast keeps a trailing comma off, e.g. rows 4 and 9 give 4,9. An empty cursor gives an
   * empty builder.
   */
  private static StringBuilder buildIdList(Cursor c, int column) {
    StringBuilder list = new StringBuilder();

    while (c.moveToNext()) {
      list.append(c.getLong(column));
      if (!c.isLast()) {
        list.append(',');
      }
    }
    return list;
  }

  /**
   * Matching ignores case, so _COUNT counts as the _count column.
   */
  private static boolean hasColumn(String[] projection, String column) {
    for(int i = 0, len = projection.length; i < len; i++) {
      if (projection[i].equalsIgnoreCase(column)) return true;
    }
    return false;
  }

  /* friend */ static String concatSelections(String selection1, String selection2) {
    // Joins two selections with a bare AND and no parentheses, so AND binds tighter than any OR
    // inside either part: e.g. a=1 OR b=2 and c=3 give a=1 OR b=2 AND c=3. If the first is empty
    // the second is returned unchanged, even when it is null; if the second is empty the first is
    // returned.
    if (!TextUtils.isEmpty(selection1)) {
      selection2 = TextUtils.isEmpty(selection2) ? selection1
                                                 : selection1 + " AND " + selection2;
    }
    return selection2;
  }

  private static void deleteFile(String filename) {
    File f = new File(filename);
    // A file that does not exist counts as deleted; a failed delete is only logged, never thrown,
    // so callers go on with the rest of their paths.
    if (f.exists() && !f.delete()) {
      Log.e(TAG, "Unable to delete file " + filename);
    } else {
      Log.v(TAG, "File " + filename + " deleted (or not existing)");
    }
  }
  
  /**
   * Fills in greeting defaults, then inserts one greeting row, returning its URI or null on a
   * database error; the defaults are written into the caller's ContentValues.
   */
  private Uri insertGreeting(ContentValues values) throws SQLException {
    Uri uri = null;
    checkInsertGreeting(values);

    try {
      long id = helper.getWritableDatabase().insertOrThrow(TABLE_GREETING, null, values);
      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
      uri = ContentUris.withAppendedId(Greetings.CONTENT_URI, id);
    } catch (SQLiteFullException dbFull) {
      Log.e(TAG, "Database full.", dbFull);
      sendBroadcast(ACTION_DATABASE_FULL);
    } catch (SQLiteConstraintException ce) {
      Log.e(TAG, "Constraint integrity violated.", ce);
    } catch (SQLiteException fe) {
      Log.e(TAG, "Failed to execute SQL statement.", fe);
    } catch (Exception fe) {
      Log.e(TAG, "Failed to insert greeting.", fe);
    }

    return uri;
  }

  private static void checkInsertGreeting(ContentValues values) {
    if (!values.containsKey("grt_type")) {
      // A greeting inserted without a type gets normal-greeting, and its is_deleted and has_update
      // flags default to 0.
      values.put("grt_type", "normal-greeting");
    }

    if (!values.containsKey("is_deleted")) {
      values.put("is_deleted", ZERO);
    }

    if (!values.containsKey("has_update")) {
      values.put("has_update", ZERO);
    }
  }

  /**
   * Validates the required columns, then inserts one greeting attachment; the validation throws
   * before the try, so only database errors become null.
   */
  private Uri insertGrtAttachment(ContentValues values) throws SQLException {
    Uri uri = null;
    checkInsertGrtAttachment(values);

    try {
      long id = helper.getWritableDatabase().insertOrThrow(TABLE_GRT_ATTACHMENT, null, values);
      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
      uri = ContentUris.withAppendedId(Greetings.GreetingAttachments.CONTENT_URI, id);
    } catch (SQLiteFullException dbFull) {
      Log.e(TAG, "Database full.", dbFull);
      sendBroadcast(ACTION_DATABASE_FULL);
    } catch (SQLiteConstraintException ce) {
      Log.e(TAG, "Constraint integrity violated.", ce);
    } catch (SQLiteException fe) {
      Log.e(TAG, "Failed to execute SQL statement.", fe);
    } catch (Exception fe) {
      Log.e(TAG, "Failed to insert greeting attachment.", fe);
    }

    return uri;
  }
  
  /**
   * Same split as insertMessageWithAttachment for greetings: the attachment copy loses the
   * greeting columns, the caller's values lose the attachment columns, and both rows go in one
   * transaction linked through grt_id. It returns the greeting URI with the new greeting id.
   */
  private Uri insertGreetingWithAttachment(ContentValues values)  {
    Uri uri = null;
    checkInsertGreeting(values);
    ContentValues aValues = new ContentValues();
    aValues.putAll(values);
    aValues.remove("_id");
    aValues.remove("grt_type");
    aValues.remove("grt_active");
    aValues.remove("is_deleted");
    aValues.remove("has_update");
    aValues.remove("grt_name");
    aValues.remove("last_edited");
    aValues.remove("uid");
      
    values.remove("description");
    values.remove("_data");
    values.remove("grt_id");
    

    try {
      long id;
      SQLiteDatabase db = helper.getWritableDatabase();
      db.beginTransaction();
      try {
        id = db.insertOrThrow(TABLE_GREETING, null, values);
        aValues.put("grt_id", id);
        // A missing _data here throws SQLException inside the transaction; the generic catch logs
        // it, the greeting row is rolled back and the method returns null.
        checkInsertGrtAttachment(aValues);
        db.insertOrThrow(TABLE_GRT_ATTACHMENT, null, aValues);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      sendBroadcast(ACTION_CLEAR_DATABASE_FULL);
      uri = ContentUris.withAppendedId(Greetings.CONTENT_URI, id);
    } catch (SQLiteFullException dbFull) {
      Log.e(TAG, "Database full.", dbFull);
      sendBroadcast(ACTION_DATABASE_FULL);
    } catch (SQLiteConstraintException ce) {
      Log.e(TAG, "Constraint integrity violated.", ce);
    } catch (SQLiteException fe) {
      Log.e(TAG, "Failed to execute SQL statement.", fe);
    } catch (Exception fe) {
      Log.e(TAG, "Failed to insert greeting with attachment.", fe);
    } 
    return uri;
  }

  /**
   * A greeting attachment needs its greeting id and its file path; either missing throws
   * SQLException.
   */
  private static void checkInsertGrtAttachment(ContentValues values) {
    if (!values.containsKey("grt_id")) {
      throw new SQLException("Missing field: grt_id");
    }

    if (!values.containsKey("_data")) {
      throw new SQLException("Missing field: _data");
    }
  }
  
  private void sendBroadcast(String action) {
    // Sends an implicit broadcast carrying only the action, with no extras.
    getContext().sendBroadcast(new Intent(action));
  }
  
  static {
    // Each # matches one numeric segment only, so message/5 reaches MESSAGE_ID while
    // message/unseen, message/deleted and message/urgent keep their own codes.
    URI_MATCHER.addURI(AUTHORITY, TABLE_MESSAGE, MESSAGE);
    URI_MATCHER.addURI(AUTHORITY, TABLE_MESSAGE + "/#", MESSAGE_ID);
    URI_MATCHER.addURI(AUTHORITY, TABLE_MESSAGE + "/attachment", MESSAGE_SUMMRAY);
    URI_MATCHER.addURI(AUTHORITY, TABLE_MESSAGE + "/attachment/#", MESSAGE_SUMMRAY_ID);
    URI_MATCHER.addURI(AUTHORITY, TABLE_MESSAGE + "/unseen", MESSAGE_UNSEEN);
    URI_MATCHER.addURI(AUTHORITY, TABLE_MESSAGE + "/deleted", MESSAGE_DELETED);
    // Registered as its own top-level path, not as a child of the message path.
    URI_MATCHER.addURI(AUTHORITY, TABLE_MESSAGE + "_pending_update", MESSAGE_PENDING_UPDATE);
    URI_MATCHER.addURI(AUTHORITY, TABLE_MESSAGE + "/urgent", MESSAGE_URGENT);
    URI_MATCHER.addURI(AUTHORITY, TABLE_SEQUENCE, SEQUENCE);
    URI_MATCHER.addURI(AUTHORITY, "truncate", TRUNCATE_ALL);
    URI_MATCHER.addURI(AUTHORITY, TABLE_ATTACHMENT, ATTACHMENT);
    URI_MATCHER.addURI(AUTHORITY, TABLE_ATTACHMENT + "/#", ATTACHMENT_ID);
    URI_MATCHER.addURI(AUTHORITY, TABLE_FOLDER, FOLDER);
    URI_MATCHER.addURI(AUTHORITY, TABLE_FOLDER + "/#", FOLDER_ID);
    // Three segments: the folder id in the middle, read by query as path segment 1.
    URI_MATCHER.addURI(AUTHORITY, TABLE_FOLDER + "/#/" + TABLE_MESSAGE, FOLDER_MESSAGES);
    URI_MATCHER.addURI(AUTHORITY, TABLE_UPLOAD, UPLOAD_REQUEST);
    URI_MATCHER.addURI(AUTHORITY, TABLE_UPLOAD + "/#", UPLOAD_REQUEST_ID);
    URI_MATCHER.addURI(AUTHORITY, TABLE_GREETING, GREETING);
    URI_MATCHER.addURI(AUTHORITY, TABLE_GREETING + "/#", GREETING_ID);
    URI_MATCHER.addURI(AUTHORITY, TABLE_GREETING + "/grt_attachment", GREETING_SUMMARY);
    URI_MATCHER.addURI(AUTHORITY, TABLE_GRT_ATTACHMENT, GRT_ATTACHMENT);
    URI_MATCHER.addURI(AUTHORITY, TABLE_GRT_ATTACHMENT + "/#", GRT_ATTACHMENT_ID);
    // The number is a message id; query and openFile look up the attachment by msg_id.
    URI_MATCHER.addURI(AUTHORITY, "file/#", FILE_ID);
 }
}
