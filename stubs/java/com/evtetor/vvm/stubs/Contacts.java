/*
 * Stand-in for the phone's contacts provider (ContactsContract), part of the Device stand-in: an
 * address book in memory that answers phone number lookups and tells observers of changes.
 */
package com.evtetor.vvm.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class Contacts extends ContentProvider {

    private final List<String[]> people = new ArrayList<String[]>();

    /** Adds a person with one or more numbers, as the user does in the contacts app. */
    public synchronized long add(String name, String... numbers) {
        long id = people.size() + 1;
        for (String number : numbers) {
            people.add(new String[] { Long.toString(id), "key" + id, name, number });
        }
        getContext().getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
        return id;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (projection == null) {
            projection = new String[] { "_id", ContactsContract.CommonDataKinds.Phone.NUMBER };
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        String lastId = null;
        for (String[] person : people) {
            boolean match;
            if (path.size() == 2 && "phone_lookup".equals(path.get(0))) {
                match = PhoneNumberUtils.compare(person[3], path.get(1));
            } else if (path.size() == 2 && "phones".equals(path.get(1))) {
                // the numbers of one person: contact_id = ?
                match = person[0].equals(selectionArgs[0]);
            } else {
                // a person by lookup key, once
                match = path.size() >= 3 && "lookup".equals(path.get(1)) && person[1].equals(path.get(2))
                        && !person[0].equals(lastId);
            }
            lastId = match ? person[0] : lastId;
            if (match) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    row[i] = "_id".equals(column) ? person[0]
                            : ContactsContract.PhoneLookup.LOOKUP_KEY.equals(column) ? person[1]
                            : ContactsContract.PhoneLookup.DISPLAY_NAME.equals(column) ? person[2]
                            : ContactsContract.PhoneLookup.NUMBER.equals(column)
                                    || ContactsContract.CommonDataKinds.Phone.NUMBER.equals(column) ? person[3] : null;
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting through the resolver always throws in this stub, whereas Android's contacts
        // provider stores the new row; tests add people with add instead.
        throw new UnsupportedOperationException("add people with add(name, number)");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete and update change nothing and report zero rows in this stub, unlike Android's
        // contacts provider, which removes or edits the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
