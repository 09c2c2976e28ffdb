/*
 * Extends the shared schema setup so that a newly created database also gets two fixed folder
 * rows, with ids 1 and 2, matching Messages.Folders.SAVED_FOLDER and DELETED_FOLDER. A failed
 * insert is logged and skipped rather than aborting creation.
 */
package com.evtetor.vvm.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DoubleFolderMessagesDatabaseHelper extends MessagesDatabaseHelper {
    private static final String TAG = "vvm";

    public DoubleFolderMessagesDatabaseHelper(Context context) {
    	super(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
       // This must run before the inserts, because the folder table exists only after the base
       // onCreate has created it.
       super.onCreate(db);
       addSavedFolder(db);
       addDeletedFolder(db);
    }
        
    protected static void addSavedFolder(SQLiteDatabase db) {
        try {
        	db.execSQL("INSERT INTO folder VALUES (1, NULL, 2131427589, 'SAVED', NULL);");
        } catch (SQLException ex) {
            Log.w(TAG, "Error inserting folder for saved messages", ex);
        }
    }

    protected static void addDeletedFolder(SQLiteDatabase db) {
		try {
			db.execSQL("INSERT INTO folder VALUES (2, NULL, 2131427590, 'DELETED', NULL);");
		} catch (SQLException ex) {
	        Log.w(TAG, "Error inserting folder for deleted messages", ex);
	    }
	}
}
