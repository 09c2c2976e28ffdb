/*
 * Brings the contact columns of every stored message in line with the contacts provider. Each
 * handled intent, whatever it carries, runs syncAll on the IntentService worker thread. syncAll
 * reads all message rows sorted by sender number and looks each sender up through ContactHelper.
 * It writes name, id and lookup key when they differ, or clears all three when no contact is
 * found. Once the cursor closes, observers of the message summary URI are notified.
 */
package com.evtetor.vvm.contacts;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evtetor.vvm.provider.Messages;

@SuppressWarnings("deprecation")
public class UpdateMessageContactsService extends IntentService {
    private static final String TAG = "vvm";

    public UpdateMessageContactsService() {
        super("UpdateMessageContactsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        syncAll();
    }

    private void syncAll() {
        ContentResolver cr = getContentResolver();
        Cursor c = null;
        try {
            String where = null;
            // A null selection reads every message, and the five listed columns are read below by
            // index.
            c = cr.query(
                    Messages.CONTENT_URI,
                    new String[] {
                            "_id", "msg_from",
                            "contact_name", "contact_id", "contact_key"
                    },
                    where, null, "msg_from");
            if (c.moveToFirst()) {
                do {
                    long id = c.getLong(0);
                    String phonenumber = c.getString(1);
                    // Makes one provider query per message. The result is also null when the
                    // lookup throws or the sender equals the unknown-caller string, and every such
                    // row is cleared below.
                    ContactResult cr1 = ContactHelper.getDisplayNameForPhoneNumber(this, phonenumber);
                    if (cr1 != null) {
                        String newContactName = cr1.getDisplayName();
                        String currentContactName = c.getString(2);
                        
                        // Name, id and key are compared, so an id or key change under the same name
                        // is written too.
                        if (!equalsOrBothNull(currentContactName, newContactName)
                                || c.isNull(3) || c.getLong(3) != cr1.getId()
                                || !equalsOrBothNull(c.getString(4), cr1.getLookupKey())) {
                            // This block runs when the stored name differs, or the stored id is
                            // null or not equal to the new one, or the key differs. isNull is
                            // checked first because getLong can't tell a missing id apart from a
                            // number.
                            Uri uri = ContentUris.withAppendedId(Messages.CONTENT_URI, id);
                            ContentValues cv = new ContentValues();
                            cv.put("contact_name", newContactName);
                            cv.put("contact_id", cr1.getId());
                            cv.put("contact_key", cr1.getLookupKey());
                            
                            cr.update(uri, cv, "_id=?", new String[] { "" + id });
                            Log.d(TAG, "Changed display name of message " + id + " from "
                                    + currentContactName + " to " + newContactName);
                        }
                    } else {
                        // With no matching contact, all three columns are set to null even if they
                        // already are, so a message keeps no link to a contact that no longer
                        // matches.
                        Uri uri = ContentUris.withAppendedId(Messages.CONTENT_URI, id);
                        ContentValues cv = new ContentValues();
                        cv.put("contact_name", (String) null);
                        cv.put("contact_id", (String) null);
                        cv.put("contact_key", (String) null);
                        
                        cr.update(uri, cv, "_id=?", new String[] { "" + id });
                    }
                } while (c.moveToNext());
                c.moveToPrevious();
            }
        } finally {
            if (c != null) {
                c.close();
                // Runs only when the query returned a cursor. Because it sits in finally, it also
                // runs after an exception from the loop, and that exception still propagates.
                getContentResolver().notifyChange(Messages.CONTENT_SUMMARY_URI, null, true);
            }
        }
    }

    /**
     * Null-safe string equality: two nulls count as equal, and a single null counts as different.
     */
    private boolean equalsOrBothNull(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        } else if (s1 == null || s2 == null) {
            return false;
        } else {
            return s1.equals(s2);
        }
    }
}
