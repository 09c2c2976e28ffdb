/*
 * Extends the shared schema setup so that a newly created database gets only the saved folder row,
 * id 1, matching Messages.Folders.SAVED_FOLDER. The row is inserted after the base onCreate has
 * created the folder table.
 */
package com.evtetor.vvm.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SingleFolderMessagesDatabaseHelper extends MessagesDatabaseHelper {
    private static final String TAG = "vvm";

    public SingleFolderMessagesDatabaseHelper(Context context) {
    	super(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
       super.onCreate(db);
       addSavedFolder(db);
    }

    protected static void addSavedFolder(SQLiteDatabase db) {
        try {
        	db.execSQL("INSERT INTO folder VALUES (1, NULL, 2131427589, 'SAVED', NULL);");
        } catch (SQLException ex) {
            // The SQLException is logged and swallowed, so database creation still completes
            // without the folder row.
            Log.w(TAG, "Error inserting folder for saved messages", ex);
        }
    } 
}
