/*
 * Base activity that owns a DBMessageHandler for message database work and receives its results
 * through DBMessageCallback. Failed deletes and saves open non-cancelable information dialogs with
 * ids 100 and 101. Every other callback does nothing here, so subclasses override only the ones
 * they need.
 */
package com.evtetor.vvm.ui;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;

import com.evtetor.vvm.util.DBMessageCallback;
import com.evtetor.vvm.util.DBMessageHandler;

import nl.prirotor.vvm.R;

/**
 * Aktivität mit Funktionen für die Speicherung von Nachrichten in der DB.
 */
public class DBMessageActivity extends AbstractVvmFragmentActivity implements DBMessageCallback {

	/**
	 * Created in onCreate with this activity as the callback and the activity's content resolver,
	 * so subclasses can use it only after calling super.onCreate.
	 */
	protected DBMessageHandler queryHandler;
	
	/**
	 * Subclass dialog ids that pass through this onCreateDialog must not reuse 100 or 101.
	 */
	protected static final int DIALOG_DELETE_FAILED = 100;
	protected static final int DIALOG_SAVE_FAILED = 101;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		queryHandler = new DBMessageHandler(this, getContentResolver());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
			case DIALOG_DELETE_FAILED:
				result = createInformationDialog(R.string.context_menu_delete, R.string.delete_message_failed);
				break;
			case DIALOG_SAVE_FAILED:
				result = createInformationDialog(R.string.context_menu_save, R.string.save_message_failed);
				break;
			default:
				super.onCreateDialog(id);
				break;
		}
		
		return result;
	}


	/**
	 * Erzeuge einen Dialog, der eine Information zum Abbruch ausgibt.
	 * 
	 * @param title Titelzeile
	 * @param description Beschreibung
	 * @return Dialog-Instanz
	 */
	protected Dialog createInformationDialog(int title, int description) {
		VVMAlertDialog.Builder builder = new VVMAlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(description);
        // Not cancelable, so the back key cannot dismiss it; only the OK button closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        Dialog dialog = builder.create();

        return dialog;
	}

	@Override
	public void returnMessageFolderCursor(Cursor folderCursor) {
		// Do nothing
	}

	@Override
	public void returnFilteredMessageCursor(Cursor messageCursor) {
		// Do nothing
	}

	@Override
	public void deleteMessageFailed(int messageId) {
		// Through showDialog, each repeated delete failure reuses the dialog built the first time.
		showDialog(DIALOG_DELETE_FAILED);
	}

	@Override
	public void deleteMessageSucceed(int messageId, int rowsDeleted) {
		// Do nothing
	}

	@Override
	public void moveMessageToTrashFailed(int messageId) {
		// Do nothing
	}

	@Override
	public void moveMessageToTrashSucceed(int messageId, int rowsDeleted) {
		// Do nothing
	}

	@Override
	public void saveMessageFailed(int messageId) {
		showDialog(DIALOG_SAVE_FAILED);
	}

	@Override
	public void saveMessageSucceed(int messageId, int rowsUpdated) {
		// Do nothing
	}

}
