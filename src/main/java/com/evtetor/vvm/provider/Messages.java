package com.evtetor.vvm.provider;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import nl.prirotor.vvm.R;

/**
 * Contract for the message provider: content URIs, table column names and the fixed folder ids.
 */
public final class Messages {
    public static final Uri CONTENT_URI = Uri.parse("content://nl.prirotor.vvm/message");

    public static final Uri CONTENT_PENDING_UPDATE_URI = Uri.parse("content://nl.prirotor.vvm/message_pending_update");

    public static final Uri CONTENT_FILE_URI = Uri.parse("content://nl.prirotor.vvm/file");

    public static final Uri CONTENT_SUMMARY_URI = Uri.withAppendedPath(CONTENT_URI, "attachment");

    public static final Uri CONTENT_UNSEEN_URI = Uri.withAppendedPath(CONTENT_URI, "unseen");

    public static final Uri CONTENT_DELETED_URI = Uri.withAppendedPath(CONTENT_URI, "deleted");

    public static final Uri CONTENT_URGENT_URI = Uri.withAppendedPath(CONTENT_URI, "urgent");

    public static final Uri CONTENT_TRUNCATE_ALL_URI = Uri.parse("content://nl.prirotor.vvm/truncate");

    /**
     * The authority comes from the messages_authority string resource rather than the fixed
     * "nl.prirotor.vvm", so the result follows whatever that resource holds.
     */
    public static final Uri getContentUri(Context context) {
    	return Uri.parse("content://" + context.getString(R.string.messages_authority) + "/message");
    }

    /**
     * Appends "attachment" to getContentUri, mirroring CONTENT_SUMMARY_URI for the resource
     * authority.
     */
    public static final Uri getContentSummaryUri(Context context) {
		return Uri.withAppendedPath(getContentUri(context), "attachment");
	}

    /**
     * This utility class cannot be instantiated
     */
    private Messages() {
    }

    /**
     * Column names of the message table, which MessagesDatabaseHelper creates in this order after
     * _id.
     */
    public static final class MessageColumns implements BaseColumns {
        /**
         * This utility class cannot be instantiated
         */
        private MessageColumns() {
        }

        /**
         * The caller name
         * <P>Type: TEXT</P>
         */
        public static final String FROM = "msg_from";

        /**
         * The voice mail message date
         * <P>Type: INTEGER</P>
         */
        public static final String MESSAGE_DATE = "msg_date";

        /**
         * The name of the contact.
         * <P>Type: TEXT</P>
         */
        public static final String CONTACT_NAME = "contact_name";

        /**
         * The identifier of the contact.
         * <P>Type: INTEGER</P>
         */
        public static final String CONTACT_ID = "contact_id";

        /**
         * The lookup key of the contact
         * <P>Type: TEXT</P>
         */
        public static final String CONTACT_LOOKUP_KEY = "contact_key";

        /**
         * The identifier of the folder to which this voice mail message belongs
         * <P>Type: INTEGER</P>
         */
        public static final String FOLDER_ID = "folder_id";

        /**
         * A flag indicating whether the voice mail message has been listened to already.
         * <P>Type: INTEGER 1 = true 0 = false</P>
         */
        public static final String IS_SEEN = "is_seen";

        /**
         * A flag indicating whether the voice mail message has been deleted.
         * <P>Type: INTEGER 1 = true 0 = false</P>
         */
        public static final String IS_DELETED = "is_deleted";

        /**
         * A flag indicating whether the voice mail message is being modified (updated)
         * <P>Type: INTEGER 1 = pending update, 0 = not under update</P>
         */
        public static final String HAS_PENDING_UPDATE = "has_update";

        /**
         * Message IMPORTANCE
         * <p>Type: TEXT</p>
         */
        public static final String IMPORTANCE = "importance";

        /**
         * Message SENSITIVITY
         * <p>Type: TEXT</p>
         */
        public static final String SENSITIVITY = "sensitivity";
    }

    public static final class Attachments {
        /**
         * This utility class cannot be instantiated
         */
        private Attachments() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://nl.prirotor.vvm/attachment");

        public static final String CONTENT_DIRECTORY = "attachments";
    }

    /**
     * Column names of the attachment table. FILE_NAME uses "_data", the column Android's
     * ContentProvider.openFileHelper reads the file path from. Rows are removed by a trigger when
     * their message is deleted.
     */
    public static final class AttachmentColumns implements BaseColumns {
        /**
         * This utility class cannot be instantiated
         */
        private AttachmentColumns() {
        }

        /**
         * The relative path to the attachment file
         * <P>Type: TEXT</P>
         */
        public static final String FILE_NAME = "_data";

        /**
         * The identifier of the message to which this attachment belongs
         * <P>Type: INTEGER</P>
         */
        public static final String MESSAGE_ID = "msg_id";

        /**
         * The mime type of the file
         * <P>Type: TEXT</P>
         */
        public static final String MIME_TYPE = "mimetype";

        /**
         * The length of the audio message
         * <P>Type: INTEGER</P>
         */
        public static final String CONTENT_DURATION = "duration";

        /**
         * Description linking to file
         * <P>Type: TEXT</P>
         */
        public static final String DESCRIPTION = "description";

        public static final String ID_ALIAS = "attachment_id";
    }

    public static final class Folders {
        /**
         * This utility class cannot be instantiated
         */
        private Folders() {
        }

        /**
         * Ids 1 and 2 equal the _id values the folder-seeding database helpers insert, so they
         * must change together.
         */
        public static final int SAVED_FOLDER = 1;
        public static final int DELETED_FOLDER = 2;
        public static final int INBOX_FOLDER = 3;

        public static final Uri CONTENT_URI = Uri.parse("content://nl.prirotor.vvm/folder");

        public static final Uri getMessageUri(long folderId) {
            return Uri.withAppendedPath(ContentUris.withAppendedId(CONTENT_URI, folderId), "message");
        }
    }

    /**
     * Column names of the folder table; seeded rows store their key, such as 'SAVED', in
     * LOGICAL_NAME.
     */
    public static final class FolderColumns implements BaseColumns {
        /**
         * This utility class cannot be instantiated
         */
        private FolderColumns() {
        }

        /**
         * The name of the folder
         * <P>Type: TEXT</P>
         */
        public static final String NAME = "folder_name";

        /**
         * An identifier corresponding to the name of the folder
         * <P>Type: INTEGER</P>
         */
        public static final String NAME_RES_ID = "folder_name_id";
        
        /**
         * Used by handlers to recognize folder.
         * <P>Type: TEXT</P>
         */
        public static final String LOGICAL_NAME = "_key";

        /**
         * The description of the folder
         * <P>Type: TEXT</P>
         */
        public static final String DESCRIPTION = "folder_description";
    }

    public static final class UploadRequests {
        /**
         * This utility class cannot be instantiated
         */
        private UploadRequests() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://nl.prirotor.vvm/upload_request");

        public static final String CONTENT_DIRECTORY = "uploads";
    }

    /**
     * Column names of the upload_request table; FILE_NAME also uses "_data".
     */
    public static final class UploadRequestColumns implements BaseColumns {
        /**
         * This utility class cannot be instantiated
         */
        private UploadRequestColumns() {
        }

        /**
         * The destination of the message, e.g. phone number
         * <P>Type: TEXT</P>
         */
        public static final String DESTINATION = "destination";

        /**
         * The message subject
         * <P>Type: TEXT</P>
         */
        public static final String SUBJECT = "subject";

        /**
         * The expiration date of the message
         * <P>Type: INTEGER</P>
         */
        public static final String EXPIRATION_DATE = "expiration_date";

        /**
         * The mime type of the file
         * <P>Type: TEXT</P>
         */
        public static final String MIME_TYPE = "mimetype";

        /**
         * The relative path to the attachment file
         * <P>Type: TEXT</P>
         */
        public static final String FILE_NAME = "_data";
    }

    /**
     * The sequence table holds a single row, _id 1, whose NEXT_VAL starts at 1 when the database
     * is created.
     */
    public static final class Sequence {
        /**
         * This utility class cannot be instantiated
         */
        private Sequence() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://nl.prirotor.vvm/sequence");
    }

    public static final class SequenceColumns {
        /**
         * This utility class cannot be instantiated
         */
        private SequenceColumns() {
        }

        /**
         * The next value for the sequence of unique identifiers
         * <P>Type: INTEGER</P>
         */
        public static final String NEXT_VAL = "next_val";
    }
}
