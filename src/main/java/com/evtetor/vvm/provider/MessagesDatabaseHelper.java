/*
 * Defines the SQLite schema for vvm.db: message, attachment, folder, upload_request and sequence
 * tables, plus greeting and grt_attachment. Delete triggers cascade from folder to message to
 * attachment, and from greeting to grt_attachment. SQLiteOpenHelper calls onCreate on a fresh
 * database and onUpgrade when the stored version is lower than DATABASE_VERSION. onUpgrade drops
 * every table and rebuilds through onCreate, so stored data is lost on an upgrade. Subclasses
 * override onCreate to add seed folder rows after the base tables exist.
 */
package com.evtetor.vvm.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class MessagesDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "vvm.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, which wipes
     * and recreates all tables.
     */
    protected static final int DATABASE_VERSION = 3;

    private static final String TAG = "vvm";

    public MessagesDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each CREATE TRIGGER below comes after the table named in its ON clause, which SQLite
        // requires to exist when the trigger is created.
        createSequence(db);

        createMessageTable(db);
        createFolderTable(db);
        createUploadRequestTable(db);

        createAttachmentTable(db);
        createAttachmentTrigger(db);

        createMessageTrigger(db);
        
        createGreetingTable(db);
        createGrtAttachmentTable(db);
        createGrtAttachmentTrigger(db);
        
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
    	Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + currentVersion + ".");
    	// oldVersion is only logged and never used to choose a migration path.
    	reCreateDatabase(db);
    }
    
    void reCreateDatabase(SQLiteDatabase db) {
    	dropTables(db);
    	// onCreate is dispatched virtually, so a subclass override runs here and its seed folder
    	// rows are inserted again after the rebuild.
    	onCreate(db);
	}

	protected static void createMessageTable(SQLiteDatabase db) {
        // folder_id is not declared as a foreign key; message rows are removed with their folder
        // only through the message_cleanup trigger.
        db.execSQL("CREATE TABLE message (_id  INTEGER PRIMARY KEY,"
                + Messages.MessageColumns.MESSAGE_DATE + " INTEGER,"
                + Messages.MessageColumns.FROM + " TEXT,"
                + Messages.MessageColumns.CONTACT_NAME + " TEXT,"
                + Messages.MessageColumns.CONTACT_ID + " INTEGER,"
                + Messages.MessageColumns.CONTACT_LOOKUP_KEY + " TEXT,"
                + Messages.MessageColumns.FOLDER_ID + " INTEGER,"
                + Messages.MessageColumns.IS_SEEN + " INTEGER,"
                + Messages.MessageColumns.IS_DELETED + " INTEGER,"
                + Messages.MessageColumns.HAS_PENDING_UPDATE + " INTEGER, "
                + Messages.MessageColumns.IMPORTANCE + " TEXT, "
                + Messages.MessageColumns.SENSITIVITY + " TEXT"
                + ");");
    }
    
    protected static void createAttachmentTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE attachment (_id  INTEGER PRIMARY KEY,"
                + Messages.AttachmentColumns.MESSAGE_ID + " INTEGER,"
                + Messages.AttachmentColumns.FILE_NAME + " TEXT,"
                + Messages.AttachmentColumns.MIME_TYPE + " TEXT,"
                + Messages.AttachmentColumns.CONTENT_DURATION + " INTEGER,"
                + Messages.AttachmentColumns.DESCRIPTION + " TEXT"
                + ");");
    }   
    
    protected static void createFolderTable(SQLiteDatabase db) {
        // The column order here sets the positional VALUES used by the subclass inserts: _id,
        // folder_name, folder_name_id, _key, folder_description.
        db.execSQL("CREATE TABLE folder (_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Messages.FolderColumns.NAME + " TEXT,"
                + Messages.FolderColumns.NAME_RES_ID + " INTEGER,"
                + Messages.FolderColumns.LOGICAL_NAME + " TEXT,"
                + Messages.FolderColumns.DESCRIPTION + " TEXT"
                + ");");
    }

    protected static void createUploadRequestTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE upload_request (_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Messages.UploadRequestColumns.DESTINATION + " TEXT,"
                + Messages.UploadRequestColumns.SUBJECT + " TEXT,"
                + Messages.UploadRequestColumns.EXPIRATION_DATE + " INTEGER,"
                + Messages.UploadRequestColumns.MIME_TYPE + " TEXT,"
                + Messages.UploadRequestColumns.FILE_NAME + " TEXT"
                + ");");
    }

    protected static void createSequence(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sequence (_id  INTEGER PRIMARY KEY,"
                + Messages.SequenceColumns.NEXT_VAL + " INTEGER"
                + ");");

        // Seeds one counter row with _id 1 and next_val 1, so the table never starts empty.
        db.execSQL("INSERT INTO sequence VALUES (1, 1);");
    }

    protected static void createAttachmentTrigger(SQLiteDatabase db) {
        // When a message row is deleted, its attachment rows go too. Because SQLite also fires
        // this trigger for deletes made by message_cleanup, deleting a folder removes its messages
        // and then their attachments.
        db.execSQL("CREATE TRIGGER attachment_cleanup DELETE ON message BEGIN " +
                "    DELETE FROM attachment" +
                "    WHERE " + Messages.AttachmentColumns.MESSAGE_ID + " = old._id;" +
                " END;");
    }

    protected static void createMessageTrigger(SQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER message_cleanup DELETE ON folder BEGIN " +
                "    DELETE FROM message" +
                "    WHERE " + Messages.MessageColumns.FOLDER_ID + " = old._id;" +
                " END;");
    }
    
    protected static void createGreetingTable(SQLiteDatabase db) {
		 // The uid column is declared STRING, which SQLite gives NUMERIC affinity, so a uid made
		 // only of digits may be stored as a number.
		 db.execSQL("CREATE TABLE greeting (_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                 + Greetings.GreetingColumns.GREETING_TYPE + " TEXT,"
                 + Greetings.GreetingColumns.IS_ACTIVE + " INTEGER,"
                 + Greetings.GreetingColumns.IS_DELETED + " INTEGER,"
                 + Greetings.GreetingColumns.HAS_PENDING_UPDATE + " INTEGER,"
	             + Greetings.GreetingColumns.GREETING_NAME + " TEXT,"
                 + Greetings.GreetingColumns.LAST_EDIT + " INTEGER,"
                 + Greetings.GreetingColumns.UID + " STRING"
	             + ");");
	}

    protected static void createGrtAttachmentTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE grt_attachment (_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Greetings.GreetingAttachmentColumns.GREETING_ID + " INTEGER,"
                + Greetings.GreetingAttachmentColumns.FILE_NAME + " TEXT,"
                + Greetings.GreetingAttachmentColumns.DESCRIPTION + " TEXT"
                + ");");
    }
    
    protected static void createGrtAttachmentTrigger(SQLiteDatabase db) {
        // Deleting a greeting removes the grt_attachment rows whose grt_id equals that greeting's
        // _id.
        db.execSQL("CREATE TRIGGER grt_attachment_cleanup DELETE ON greeting BEGIN " +
                "    DELETE FROM grt_attachment" +
                "    WHERE " + Greetings.GreetingAttachmentColumns.GREETING_ID  + " = old._id;" +
                " END;");
    }
   
    protected static void dropTables(SQLiteDatabase db) {
    	// Dropping a table also drops the triggers defined on it, so all three cleanup triggers
    	// disappear here and are recreated by onCreate. IF EXISTS lets this run even when some
    	// tables are missing.
    	db.execSQL("DROP TABLE IF EXISTS attachment;"); 
    	db.execSQL("DROP TABLE IF EXISTS folder;"); 
        db.execSQL("DROP TABLE IF EXISTS message;");
        db.execSQL("DROP TABLE IF EXISTS sequence;"); 
        db.execSQL("DROP TABLE IF EXISTS upload_request;");
        db.execSQL("DROP TABLE IF EXISTS greeting;");
        db.execSQL("DROP TABLE IF EXISTS grt_attachment;");
    }   
}
