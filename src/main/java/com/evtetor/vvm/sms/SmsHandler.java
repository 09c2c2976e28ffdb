package com.evtetor.vvm.sms;

import android.app.PendingIntent;
import android.telephony.SmsMessage;

import com.evtetor.vvm.VoicemailApplicationContext;

/**
 * Interface for a service to loosely couple the SMS broadcast receiver with the
 * business logic for handling the SMS.
 * 
 */
public interface SmsHandler {
	/**
	 * Passes the parsed message to the SMS parser and then runs account state
	 * verification. This method assumes that
	 * {@link #onCreate(VoicemailApplicationContext)} has been previously called.
	 * 
	 * @param smsList
	 *            the messages that were received
	 */
	void parseSms(SmsMessage[] smsList);

	/**
	 * Sends an account activation SMS. This should be run from the UI thread.
	 * 
	 * @param statusSentPendingIntent
	 * @param isInitialActivation
	 *            specifies whether this is the first activation 
	 */
	void sendActivationSms(PendingIntent statusSentPendingIntent, boolean isInitialActivation);

	/**
	 * Sends an account activation SMS, regardless of whether it's already
	 * activated. This should be run from the UI thread.
	 * 
	 * @param statusSentPendingIntent
	 * 
	 * @param isInitialActivation
	 *             specifies whether this is the first activation 
	 */
	void sendActivationSmsForced(PendingIntent statusSentPendingIntent,
			boolean isInitialActivation);

	/**
	 * Sends an account deactivation SMS. This should be run from the UI thread.
	 * 
	 * @param statusSentPendingIntent
	 * 
	 * @param isInitialDeactivation
	 *            specifies whether this is the first deactivation 
	 */
	void sendDeactivationSms(PendingIntent statusSentPendingIntent,
			boolean isInitialDeactivation);

	/**
	 * Sends a status request SMS. This should be run from the UI thread.
	 * 
	 * @param statusSentPendingIntent
	 */
	void sendStatusSms(PendingIntent statusSentPendingIntent);

	/**
	 * Sends a status request SMS, regardless of whether it's already activated.
	 * This should be run from the UI thread.
	 * 
	 * @param statusSentPendingIntent
	 */
	void sendStatusSmsForced(PendingIntent statusSentPendingIntent);

	/**
	 * Called with the application context before parseSms or any send method. AbstractSmsHandler
	 * looks up and keeps the synchronization, access, account state and connection services here.
	 */
	void onCreate(VoicemailApplicationContext voicemailApplicationContext);
}
