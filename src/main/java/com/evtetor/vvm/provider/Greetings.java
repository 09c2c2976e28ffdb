package com.evtetor.vvm.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract constants for greeting rows and their attachments, plus conversions between greeting
 * type names, header values and int codes.
 */
public final class Greetings {
	public static final Uri CONTENT_URI = Uri.parse("content://nl.prirotor.vvm/greeting");
	public static final Uri CONTENT_SUMMARY_URI = Uri.withAppendedPath(CONTENT_URI, "grt_attachment");
	public static final Uri CONTENT_UPDATED_URI = Uri.parse("content://nl.prirotor.vvm/greeting_updated");

	/**
	 * Int codes returned by resolveGreetingTypeToEnum; 0 means an unrecognised type.
	 */
	public static final int VOICE = 1;
	public static final int NORMAL = 2;
	public static final int BUSY = 3;
	public static final int ABSENCE = 4;

	public final static String X_CNS_GREETING_TYPE = "X-CNS-Greeting-Type/";
	public final static String NORMAL_GREETING = "normal-greeting";
	public final static String BUSY_GREETING = "busy-greeting";
	public final static String VOICE_SIGNATURE = "voice-signature";
	public final static String EXTENDED_ABSENCE_GREETING = "extended-absence-greeting";

	public static class GreetingColumns implements BaseColumns {
		/**
		 * greeting type  (normal/ voice/ busy/ absence)
		 * <P>Type: TEXT</P>
		 */
		public static final String GREETING_TYPE = "grt_type";
		/**
		 * greeting active state
		 * <P>Type: INTEGER</P>
		 */
		public static final String IS_ACTIVE = "grt_active";
        /**
         * deletion flag
         * <p>Type: INTEGER</p>
         */
        public static final String IS_DELETED = "is_deleted";
		/**
		 * update pending flag
		 * <P>Type: INTEGER</P>
		 */
		public static final String HAS_PENDING_UPDATE = "has_update";
		/**
		 * personal name for the greeting
		 * <P>Type: TEXT</P>
		 */
		public static final String GREETING_NAME = "grt_name";
		/**
		 * time of the last edit of the greeting
		 * <P>Type: INTEGER</P>
		 */
		public static final String LAST_EDIT = "last_edited";
        /**
         * greeting server id
         * <p>Type: TEXT</p>
         */
        public static final String UID = "uid";
	}

	public static class GreetingAttachmentColumns implements BaseColumns {
		/**
		 * The relative path to the attachment file
		 * <P>Type: TEXT</P>
		 */
		public static final String FILE_NAME = "_data";
		/**
		 * The identifier of the greeting to which this attachment belongs
		 * <P>Type: INTEGER</P>
		 */
		public static final String GREETING_ID = "grt_id";
		/**
		 * Description linking to file
		 * <P>Type: TEXT</P>
		 */
		public static final String DESCRIPTION = "description";
		/**
		 * identifier for the attachment.
		 * <P>Type: TEXT</P>
		 */
		public static final String ID_ALIAS = "attachment_id";
	}


	public static final class GreetingAttachments {

		public static final Uri CONTENT_URI = Uri.parse("content://nl.prirotor.vvm/grt_attachment");

		public static final String CONTENT_DIRECTORY = "grt_attachments";

	}
	/**
	 * Utility class. Cannot be constructed
	 */
	private Greetings() {
	}


	/**
	 * Matches by prefix, so "busy-greeting-2" gives "X-CNS-Greeting-Type/busy-greeting". Unmatched
	 * input returns the bare "X-CNS-Greeting-Type/". A null argument throws NullPointerException.
	 */
	public static String resolveGreetingMimeType (String greetingType){

		if (greetingType.startsWith(NORMAL_GREETING))
			return X_CNS_GREETING_TYPE + NORMAL_GREETING;
		else if (greetingType.startsWith(VOICE_SIGNATURE))
			return X_CNS_GREETING_TYPE + VOICE_SIGNATURE;
		else if (greetingType.startsWith(BUSY_GREETING))
			return X_CNS_GREETING_TYPE +  BUSY_GREETING;
		else if (greetingType.startsWith(EXTENDED_ABSENCE_GREETING))
			return X_CNS_GREETING_TYPE + EXTENDED_ABSENCE_GREETING;
		else
			return X_CNS_GREETING_TYPE;
	}

	/**
	 * Matches by suffix, so both "busy-greeting" and "X-CNS-Greeting-Type/busy-greeting" give BUSY
	 * (3). Null or unmatched input gives 0.
	 */
	public static int resolveGreetingTypeToEnum (String greetingType){
		if (greetingType != null){
			if (greetingType.endsWith(NORMAL_GREETING))
				return NORMAL;
			else if (greetingType.endsWith(VOICE_SIGNATURE))
				return VOICE;
			else if (greetingType.endsWith(BUSY_GREETING))
				return BUSY;
			else if (greetingType.endsWith(EXTENDED_ABSENCE_GREETING))
				return ABSENCE;
			else
				return 0;
		}
		else
			return 0;

	}

	/**
	 * Reverse of resolveGreetingTypeToEnum for codes 1 to 4; any other code, including 0, returns
	 * null.
	 */
	public static String getGreetingTypeFromEnum (int enumElement){
		String enumName = null;

		switch (enumElement)
		{
			case  NORMAL: enumName = NORMAL_GREETING; break;
			case  BUSY: enumName = BUSY_GREETING; break;
			case  VOICE: enumName = VOICE_SIGNATURE; break;
			case  ABSENCE : enumName =EXTENDED_ABSENCE_GREETING; break;

		}
		return enumName;
	}

}
