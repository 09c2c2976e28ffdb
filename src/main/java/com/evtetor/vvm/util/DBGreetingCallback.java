/*
 * Receives the outcomes of greeting database operations; the three int constants are the result
 * codes that activateGreetingDone receives.
 */
package com.evtetor.vvm.util;

import android.database.Cursor;
import android.net.Uri;

public interface DBGreetingCallback {
	public static final int ACTIVATION_SUCCEED = 0;
	public static final int ACTIVATION_FAILED = 1;
	public static final int ACTIVATION_SILENT = 2;

	void greetingNameExist(boolean exist, String name);

	void insertGreetingDone(Uri insertedGreeting);

	void getGreetingCompleted(Cursor c);

	void deleteGreetingDone(boolean wasActive);

	void activateGreetingDone(int result, long greetingId);
}
