/*
 * Receives results of message operations: cursors for folder and filtered queries, plus failure or
 * success per operation, with success carrying the token and the affected row count.
 */
package com.evtetor.vvm.util;

import android.database.Cursor;

public interface DBMessageCallback {
	void returnMessageFolderCursor(Cursor result);

	void returnFilteredMessageCursor(Cursor result);

	void saveMessageFailed(int token);

	void saveMessageSucceed(int token, int result);

	void moveMessageToTrashFailed(int token);

	void moveMessageToTrashSucceed(int token, int result);

	void deleteMessageFailed(int token);

	void deleteMessageSucceed(int token, int result);
}
