/*
 * Links phone numbers to entries in the Android contacts provider and reads data back from those
 * entries for the rest of the program. getDisplayNameForPhoneNumber turns a number into a
 * ContactResult holding a lookup key, display name and id. That key and id pair is then passed to
 * the other methods, which open the contact card, load the contact's photo, or list its email
 * addresses and phone numbers. The query methods first resolve the lookup URI to the contact's
 * current _ID, then query by that id, and they close every cursor and stream in finally blocks.
 * Exceptions each method catches are logged and give a null result, while null arguments throw
 * from checkArguments before any query runs.
 */
package com.evtetor.vvm.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nl.prirotor.vvm.R;

/**
 * Deprecation warnings are silenced for the whole class, which covers calls such as the
 * BitmapDrawable constructor that takes only a stream.
 */
@SuppressWarnings("deprecation")
public final class ContactHelper {

    private final static String TAG = "vvm";

    /**
     * Private because every method is static, so the class is never instantiated.
     */
    private ContactHelper() {
        super();
    }

    /**
     * Returns the first PhoneLookup match for the number, or null in three cases: the number
     * equals the unknownCallerName resource string, nothing matches, or the query throws. Any
     * exception from the query is logged rather than passed on.
     */
    public static ContactResult getDisplayNameForPhoneNumber(Context ctx, String phonenumber) {
        checkArguments("ContactHelper.getDisplayNameForPhoneNumber arguments must not be null!", ctx,
                phonenumber);
        final Resources resources = ctx.getResources();
        final String unknownCaller = resources.getString(R.string.unknownCallerName);

        // The unknown-caller placeholder is compared first, so it never reaches the provider as a
        // number.
        if (unknownCaller.equals(phonenumber)) {
            return null;
        }
        ContentResolver contentResolver = ctx.getContentResolver();
        Cursor c = null;
        ContactResult value = null;
        String[] projection = new String[] {
                PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME, PhoneLookup._ID
        };
        try {
            // Uri.encode makes the number a single path segment, so characters such as '#' or '/'
            // in it can't cut the URI short.
            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phonenumber));
            c = contentResolver.query(lookupUri, projection, null, null, null);

            if (c != null && c.moveToFirst()) {
                Log.d(TAG, "Contact found for " + phonenumber);
                // Columns are read by position and must follow the projection order: 0 is the
                // lookup key, 1 the name and 2 the id.
                String lookupKey = c.getString(0);
                String name = c.getString(1);
                long id = c.getLong(2);
                value = new ContactResult(lookupKey, name, id);
            }
        } catch (Exception e) {
            Log.w(TAG, "Requesting the contact provider failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return value;
    }

    /**
     * Opens the contact card through ACTION_VIEW on a URI built from both id and key. An
     * IllegalArgumentException from building the URI or starting the activity is logged and
     * swallowed.
     */
    public static void showDetails(Context ctx, String lookupKey, long id) {
        checkArguments("ContactHelper.showDetails arguments must not be null!", ctx, lookupKey);
        try {
            Uri lookupUri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
            Intent i = new Intent(Intent.ACTION_VIEW, lookupUri);
            ctx.startActivity(i);
            
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Can't show contact details for " + lookupKey + "#" + id, e);
        }
    }

    /**
     * Returns the contact's photo, or null in any of these cases: the lookup finds no row, the
     * contact has no photo, or an IllegalArgumentException or SecurityException is caught.
     */
    public static Drawable getPhoto(Context ctx, long id, String lookupKey) {
        checkArguments("ContactHelper.getPhoto arguments must not be null!", ctx, lookupKey);
        Drawable photo = null;
        ContentResolver resolver = ctx.getContentResolver();
        Cursor contactCursor = null;
        InputStream inputStream = null;

        try {
            String[] projection = new String[] {
                ContactsContract.Contacts._ID
            };
            Uri contactUri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
            

            contactCursor = resolver.query(contactUri, projection, null, null, null);
            if (!contactCursor.moveToFirst()) {
                return null;
            }

            // The id argument is overwritten with the _ID the lookup URI resolves to, and the
            // photo is read through that id. Log messages raised after this point show the
            // resolved id, not the one passed in.
            id = contactCursor.getLong(0);
            contactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI,
                    id);
            // A null stream means the contact has no photo, and photo stays null.
            inputStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
           if (inputStream != null) {
                photo = new BitmapDrawable(inputStream);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Can't get photo for " + lookupKey + "#" + id, e);
        } catch (SecurityException e) {
            Log.e(TAG, "Can't get photo for " + lookupKey + "#" + id, e);
        } finally {
            // The stream and the cursor are closed on every path, including the early return of
            // null above.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Unable to close inputstream.", e);
                }
            }
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return photo;
    }

    /**
     * Passing true for notifyForDescendants makes the observer fire for changes to any single raw
     * contact URI below RawContacts.CONTENT_URI, not only the table URI itself.
     */
    public static void registerContactsContentObserver(Context ctx, ContactsContentObserver contactsObserver) {
        checkArguments("ContactHelper.registerContactsContentObserver arguments must not be null!", ctx, contactsObserver);
        ctx.getContentResolver().
        registerContentObserver(RawContacts.CONTENT_URI, true, contactsObserver);
    }

    /**
     * Starts the system screen where the user adds the number to an existing contact or creates a
     * new one, prefilled as a home phone. Uri.decode undoes percent-encoding, so "%2B3112345"
     * becomes "+3112345".
     */
    public static void addContact(String number, Context context) {
        checkArguments("ContactHelper.addContact arguments must not be null!", context, number);
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, Uri.decode(number));
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
        		ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        context.startActivity(intent);
    }

    /**
     * Returns one string per row of the emails data URI for the resolved contact, in cursor order.
     * It returns null when the lookup row is missing, no rows match, or an
     * IllegalArgumentException or SecurityException is caught, so it never returns an empty array.
     */
    public static String[] getEmailAddress(Context ctx, long id, String lookupKey) {
        checkArguments("ContactHelper.getEmailAddress arguments must not be null!", ctx, lookupKey);
        String[] emails = null;
        ContentResolver resolver = ctx.getContentResolver();
        Cursor contactCursor = null;
        Cursor emailCur = null;

        try {
            String[] projection = new String[] {
            		ContactsContract.Contacts._ID
            };
            Uri contactUri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
            

            contactCursor = resolver.query(contactUri, projection, null, null, null);
            if (!contactCursor.moveToFirst()) {
                return null;
            }

            id = contactCursor.getLong(0);
            // The contact id is bound through the "?" placeholder as a string argument rather than
            // placed in the selection text.
            emailCur = resolver.query(
                Uri.withAppendedPath(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "data"), 
                "emails"),
                 null,
                 ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                 new String[]{ String.valueOf(id) }, 
                 null);
            if (emailCur != null && emailCur.getCount() > 0) {
         	   int i = 0;
         	   // The array is sized from getCount before iterating. moveToNext starts from before
         	   // the first row and visits each row once, so i ends equal to the count.
         	   emails = new String[emailCur.getCount()];
                while (emailCur.moveToNext()) {
                  emails[i++] = emailCur.getString(emailCur.getColumnIndex(
                		  ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Can't get email address for " + lookupKey + "#" + id, e);
        } catch (SecurityException e) {
            Log.e(TAG, "Can't get email address for " + lookupKey + "#" + id, e);
        } finally {
            if (contactCursor != null) {
            	contactCursor.close();
            }
            if (emailCur != null) {
            	emailCur.close();
            }
        }
        return emails;
    }    
    
    /**
     * Follows the same steps as getEmailAddress but over the phones data URI, and getLookupUri is
     * found and called through reflection. Any reflection failure is caught along with the
     * provider exceptions, logged, and gives null.
     */
    public static String[] getPhoneNumbers(Context ctx, long id, String lookupKey) {
        checkArguments("ContactHelper.getPhoneNumbers arguments must not be null!", ctx, lookupKey);
        String[] phoneNumbers = null;
        ContentResolver resolver = ctx.getContentResolver();
        Cursor contactCursor = null;
        Cursor phoneCur = null;

        try {
            String[] projection = new String[] {
            		ContactsContract.Contacts._ID
            };
            // getMethod needs the exact parameter types long and String, or it throws
            // NoSuchMethodException. The method is static, so invoke gets a null receiver.
            Method cumethod = Class.forName("android.provider.ContactsContract$Contacts")
            		.getMethod("getLookupUri", long.class , String.class );
            
            Uri contactUri = (Uri) cumethod.invoke(null, id , lookupKey);
            

            contactCursor = resolver.query(contactUri, projection, null, null, null);
            if (!contactCursor.moveToFirst()) {
                return null;
            }

            id = contactCursor.getLong(0);
            phoneCur = resolver.query(
                Uri.withAppendedPath(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "data"), 
                "phones"),
                 null,
                 ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                 new String[]{String.valueOf(id)}, 
                 null);
            if (phoneCur != null && phoneCur.getCount() > 0) {
         	   int i = 0;
         	   phoneNumbers = new String[phoneCur.getCount()];
                while (phoneCur.moveToNext()) {
                  phoneNumbers[i++] = phoneCur.getString(phoneCur.getColumnIndex(
                		  ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Can't get phone number address for " + lookupKey + "#" + id, e);
        } catch (SecurityException e) {
            Log.e(TAG, "Can't get phone number address for " + lookupKey + "#" + id, e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Can't get phone number address for " + lookupKey + "#" + id, e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Can't get phone number address for " + lookupKey + "#" + id, e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Can't get phone number address for " + lookupKey + "#" + id, e);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Can't get phone number address for " + lookupKey + "#" + id, e);
        } finally {
            if (contactCursor != null) {
            	contactCursor.close();
            }
            if (phoneCur != null) {
            	phoneCur.close();
            }
        }
        
        return phoneNumbers;
    } 
    
    /**
     * Throws on the first null argument. Every caller runs this before its try block, so the
     * exception reaches the caller instead of being logged.
     */
    private static void checkArguments(String exceptionMessage, Object... arguments) {
        for (Object o : arguments) {
            if (o == null) {
                throw new IllegalArgumentException(exceptionMessage);
            }
        }
    }
}
