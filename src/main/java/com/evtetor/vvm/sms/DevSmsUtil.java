package com.evtetor.vvm.sms;

import android.content.Context;
import android.telephony.SmsMessage;

import com.evtetor.vvm.devutils.DevSms;

import nl.prirotor.vvm.R;

/**
 * Development-only SMS utilities. The storing methods currently do nothing.
 */
public class DevSmsUtil {
	
	/**
	 * Only static methods; no instances.
	 */
	private DevSmsUtil() {
	}

	/**
	 * Hook for storing an MT SMS for development purposes; does nothing.
	 * 
	 * @param context
	 * 		The context.
	 * @param smsMessage
	 * 		The SMS to store.
	 */
	public static void insertMtSms(Context context, SmsMessage smsMessage, int type, String textPayload) {
	}

	/**
	 * Determines the type of an MO SMS and hands it to the storing hook.
	 * 
	 * @param context
	 * 		The context.
	 * @param to
	 * 		Who the SMS is sent to.
	 * @param textPayload
	 * 		The textual payload of the SMS.
	 */
	public static void insertMoSms(Context context, String to, String textPayload) {
	    // Deactivation is checked first, so a text matching both templates gets TYPE_DEACTIVATE. A
	    // null payload gets TYPE_STATUS without any matching.
	    int type;
	    if (textPayload != null) {
	        if (matches(textPayload, context.getString(R.string.sms_deactivation_sms_message))) {
	            type = DevSms.TYPE_DEACTIVATE;
	        } else if (matches(textPayload, context.getString(R.string.sms_activation_sms_message))) {
	            type = DevSms.TYPE_ACTIVATE;
	        } else {
                type = DevSms.TYPE_STATUS;
	        }
	    } else {
	        type = DevSms.TYPE_STATUS;
	    }
	    insertMoSms(context, to, textPayload, type);
	}
	
	private static void insertMoSms(Context context, String to, String textPayload, int type) {
	}
	
	/**
	 * Returns whether a string matches a template string. The template string may contain a "%s"
	 * string which will match any characters. The template is otherwise used as a regular
	 * expression. Returns false if data doesn't match.
	 * 
	 * @param data
	 *            the string to check
	 * @param template
	 *            the template to match against
	 * @return whether the data matches the template
	 */
	public static boolean matches(String data, String template) {
		// Each "%s" becomes ".*". For example, template "ACT %s" matches "ACT 1234". Any other
		// regex characters in the template keep their regex meaning.
		if (template.contains("%s"))
			template = template.replace("%s", ".*");
		
		// The whole of data must match, not just a part of it. A null data throws
		// NullPointerException.
		return data.matches(template);
	}

}
