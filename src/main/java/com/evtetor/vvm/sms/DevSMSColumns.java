package com.evtetor.vvm.sms;

import android.provider.BaseColumns;

/**
 * Column and table names for storing SMS on the device for development purposes.
 */
public interface DevSMSColumns extends BaseColumns {

	/**
	 * The phone number of the subscriber that initiated the SMS.
	 */
	public static final String COLUMN_FROM = "from_address";

	/**
	 * The phone number of the subscriber that receives the SMS.
	 */
	public static final String COLUMN_TO = "to_address";

	/**
	 * The phone number of the SMSC the SMS was handled by for MT SMS or the
	 * phone number of the SMSC the SMS was sent to for MO SMS.
	 */
	public static final String COLUMN_SMSC = "smsc";
	
    /**
     * The type of the SMS.
     */
	public static final String COLUMN_TYPE = "type";

    /**
     * Textual payload of the SMS.
     */
    public static final String COLUMN_TEXT_PAYLOAD = "text_payload";
	
    /**
     * The date and time the SMS was either sent (MO) or received (MT).
     */
	public static final String COLUMN_TIMESTAMP = "timestamp";

	/**
	 * The table that stores mobile originated SMS.
	 */
	public static final String TABLE_MO_SMS = "mo_sms";

	/**
	 * The table that stores mobile terminated SMS.
	 */
	public static final String TABLE_MT_SMS = "mt_sms";

}
