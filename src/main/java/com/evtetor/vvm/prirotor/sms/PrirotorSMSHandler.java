/*
 * Handles incoming voicemail notification SMS for this client. parseSms hands each message body to
 * parseMessage, which sends it down the status branch or the sync branch by its prefix. Status
 * texts store the session token in ServerState and set the account state inside a bulk update,
 * which is closed and the client unblocked in a finally block. Sync texts map an event code to one
 * of three syncManager calls through configured trigger strings. onCreate loads the prefixes from
 * resources, so it must run before any parsing, and the outgoing status, activation and
 * deactivation methods only log a warning.
 */
package com.evtetor.vvm.prirotor.sms;

import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.evtetor.vvm.AccountStateManager;
import com.evtetor.vvm.BadConfigurationException;
import com.evtetor.vvm.ServerState;
import com.evtetor.vvm.VoicemailApplicationContext;
import com.evtetor.vvm.sms.AbstractSmsHandler;
import com.evtetor.vvm.util.ResourcesUtil;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import nl.prirotor.vvm.R;

public class PrirotorSMSHandler extends AbstractSmsHandler {

	private static final String TAG = "vvm";

	/**
	 * Every char below LOWEST_ASCII (32) counts as a control character and is stripped from a
	 * received token.
	 */
	private static final int LOWEST_ASCII = 32;
	private static final int HIGHEST_ASCII = 127;

	private static final String STATUS_SMS_ST = "st=";

	private static final String STATUS_SMS_TOK = "tok=";

	/**
	 * After the prefix, sync bodies are ';'-separated key=value fields; ev= must be the first
	 * field and holds GU, MBU or NM.
	 */
	private static final String SYNC_SMS_ID = "id=";
	private static final String SYNC_SMS_EV = "ev=";
	private static final String SYNC_SMS_GU = "GU";
	private static final String SYNC_SMS_MBU = "MBU";
	private static final String SYNC_SMS_NM = "NM";

	/**
	 * These defaults apply only until onCreate replaces them with the configured prefixes.
	 */
	private String statusSmsStartToMatch = "//VVM:STATUS:";

	private String syncSmsStartToMatch = "//VVM:SYNC:";

    private SecretKey key;
    
    private String algorithm;
    
    private byte[] rawKey;
    
    private Cipher cipher;


    @Override
    public void onCreate(VoicemailApplicationContext app) {
	super.onCreate(app);
	statusSmsStartToMatch = app.getResources().getString(
		R.string.status_sms_start);
	syncSmsStartToMatch = app.getResources().getString(
		R.string.sync_sms_start);
	// The key bytes are loaded only when an algorithm is configured; with an empty or missing
	// algorithm string, rawKey stays null.
	algorithm = app.getResources().getString(R.string.sms_encryption_algorithm);
	if (!TextUtils.isEmpty(algorithm))
	{
	    rawKey = ResourcesUtil.getBytes(app.getResources(), R.array.sms_encryption_key);
	}
	
    }

	@Override
	public void parseSms(SmsMessage[] sms) {
		// Each message part is parsed on its own, and parts with a null body are skipped.
		int len = sms.length;
		for (int i = 0; i < len; i++) {
			String body = sms[i].getMessageBody();
			if (body != null) {
				parseMessage(body);
			}
		}
	}

	@Override
	public void sendStatusSms(PendingIntent sentIntent) {
		// Even when SMS is allowed, the forced variant only logs, so no status SMS is sent from
		// here.
		if (accessController.isSMSAllowed()) {
			sendStatusSmsForced(sentIntent);
		}
	}

	@Override
	public void sendStatusSmsForced(PendingIntent sentIntent) {
		Log.w(TAG, " send status sms should not be done for this client");
	}

	@Override
	public void sendDeactivationSms(PendingIntent sentIntent,
			boolean isInteractiveCommand) {
		Log.w(TAG, " send sms should not be done for this client");
	}

	@Override
	public void sendActivationSms(PendingIntent sentIntent,
			boolean isInteractiveCommand) {
		Log.w(TAG, " send sms should not be done for this client");
	}
	
	@Override
	public void sendActivationSmsForced(PendingIntent sentIntent,
		boolean isInteractiveCommand) {
	    Log.w(TAG, " send sms should not be done for this client");
	
	}
	
	void parseMessage(String msg) {
		// the message body may carry the session token, so it is not logged
		Log.v(TAG, "Parsing SMS message");
		// A body matching neither prefix is ignored, and the status prefix is tested first.
		if (msg.startsWith(statusSmsStartToMatch)) {
			parseStatusMessage(msg);
		} else if (msg.startsWith(syncSmsStartToMatch)) {
			parseSyncMessage(msg);
		}
	}

	private void parseSyncMessage(String msg) {
		// Example: with the default prefix, '//VVM:SYNC:ev=NM;id=42' splits into 'ev=NM' and
		// 'id=42', giving event NM and uid 42; if the ev= field is not first, no sync happens at
		// all.
		String[] elements = msg.substring(syncSmsStartToMatch.length()).split(
				";");
		if (elements != null && elements.length > 0
				&& elements[0].startsWith(SYNC_SMS_EV)) {
			String event = elements[0].substring(SYNC_SMS_EV.length());
			if (SYNC_SMS_NM.equals(event)) {
				Log.v(TAG, "Sync SMS event New Message");
				int uid = 0;
				// The id field may appear anywhere, and when several are present the last one that
				// parses wins.
				for (String element : elements) {
					if (element.startsWith(SYNC_SMS_ID)) {
						try {
							uid = Integer.parseInt(element.substring(SYNC_SMS_ID
									.length()));
						} catch (NumberFormatException e) {
							// an id that is no number leaves uid 0; the sync still runs
						}
					}
				}
				// The configured sync_on_* strings choose the sync kind, so any resource value
				// other than FULL, NEW or GREETING makes triggerSync throw.
				triggerSync(
						app.getResources().getString(R.string.sync_on_nm), uid);
				informUserOfNewMessageIfNeccessary();
			} else if (SYNC_SMS_MBU.equals(event)) {
				Log.v(TAG, "Sync SMS event Mailbox Update");
				// MBU and GU pass -1 as uid, which triggerSync forwards only for the NEW kind.
				triggerSync(
						app.getResources().getString(R.string.sync_on_mbu), -1);
			} else if (SYNC_SMS_GU.equals(event)) {
				Log.v(TAG, "Sync SMS event Greeting Update");
				triggerSync(
						app.getResources().getString(R.string.sync_on_gu), -1);
			}
		}

	}

	private void informUserOfNewMessageIfNeccessary() {
		if (app.getResources().getBoolean(R.bool.custom_notify_on_new_messages)) {
			// If the data roaming setting is missing, the exception is logged and the flag stays
			// false, so then only the client's own roaming-disabled state can trigger the
			// broadcast.
			boolean dataRoamingDisabledInSystemSettings = false;
			try {
				dataRoamingDisabledInSystemSettings = Settings.Secure.getInt(
						app.getContentResolver(), Settings.Secure.DATA_ROAMING) == 0;
			} catch (Settings.SettingNotFoundException e) {
				Log.e(TAG, "Unexpected exception", e);
			}
			final boolean roamingDisabledCurrentlyEnabled = connectionMonitor
					.isRoamingCurrentlyDisabled();
			// The broadcast goes out when the client currently disables roaming, or when the
			// device is roaming and system data roaming is off (setting value 0).
			if (roamingDisabledCurrentlyEnabled
					|| (connectionMonitor.isRoaming() && dataRoamingDisabledInSystemSettings)) {
				final Intent intent = new Intent(
						"com.evtetor.vvm.intent.action.NEW_MESSAGE_WHILE_ROAMING");
				app.sendBroadcast(intent);
			}

		}
	}

	private void triggerSync(String syncType, int uid) {
		// Matching is exact and case-sensitive; an unknown or null type throws
		// BadConfigurationException, which propagates out of parseSms.
		if ("FULL".equals(syncType)) {
			syncManager.externalSyncNotificationReceived();
		} else if ("NEW".equals(syncType)) {
			syncManager.externalSyncNotificationReceived(uid);
		} else if ("GREETING".equals(syncType)) {
			syncManager.externalGreetingSyncNotificationReceived();
		} else {
			throw new BadConfigurationException(String.format(
					"Bad configuration. Trigger type '%s' is invalid.",
					syncType));
		}

	}

	private void parseStatusMessage(String msg) {
		// Without an st= field the state stays UNDEFINED, and without a tok= field the stored
		// token becomes the empty string.
		int state = AccountStateManager.UNDEFINED;
		String token = "";
		String[] elements = msg.substring(statusSmsStartToMatch.length())
				.split(";");
		ServerState srvState = ServerState.getInstance();
		srvState.beginBulkUpdate();
		try {
			for (String element : elements) {
				if (element.startsWith(STATUS_SMS_TOK)) {
					token = element.substring(STATUS_SMS_TOK.length());
				} else if (element.startsWith(STATUS_SMS_ST)) {
					// The letters are tested in this order across the whole field, so 'st=RP'
					// yields READY. A later st= field overrides an earlier one, and a field with
					// none of these letters leaves the previous state.
					if (element.indexOf('R') != -1) {
						state = AccountStateManager.READY;
					} else if (element.indexOf('P') != -1) {
						state = AccountStateManager.PROVISIONED;
					} else if (element.indexOf('B') != -1) {
						state = AccountStateManager.BLOCKED;
					} else if (element.indexOf('N') != -1) {
						state = AccountStateManager.NEW;
					} else if (element.indexOf('U') != -1) {
						state = AccountStateManager.UNKNOWN;
					}

				}
			}
			boolean containsCtrlChar = false;
			// Example: for a token 'ab<TAB>c' the tab (9) is found, a class of chars 0 to 31 is
			// built, and replaceAll turns the token into 'abc'.
			for (int i = 0; i < token.length(); i++) {
				char c = token.charAt(i);
				if (c < LOWEST_ASCII) {
					containsCtrlChar = true;
					break;
				}
			}
			if (containsCtrlChar) {
				Log.w(TAG,
						"Control characters found in the token, going to remove them.");
				// character class of all control characters below ASCII 32
				StringBuilder toReplaceBuilder = new StringBuilder("[");
				for (int i = 0; i < LOWEST_ASCII; i++) {
					toReplaceBuilder.append((char) i);
				}
				toReplaceBuilder.append("]");
				String toReplace = toReplaceBuilder.toString();
				token = token.replaceAll(toReplace, "");
			}
			// The cleaned token is stored before the result code and the state are set, all within
			// the bulk update begun above.
			ServerState.PrirotorCredentials credentials = ServerState.getInstance().getPrirotorCredentials();
			credentials.setToken(token);
			accountState.setStatusSMSResultCode(AccountStateManager.RESULT_CODE_SUCCESS);
			accountState.setState(state);
		} finally {
			// This runs even when parsing or storing throws, so the client is unblocked and the
			// bulk update is closed.
			accessController.unblockClient();
			srvState.endBulkUpdate();
		}
	}

}
