/*
 * Turns application broadcasts into user notifications. onReceive matches the action string and
 * sends it to one show or clear method per action, and actions it does not list are ignored.
 * Account-state, sync and connection broadcasts read extras such as result_code, state,
 * extra_sync_error_reason and extra_roaming_settings to pick the message. Some login failures also
 * change the account state through AccountStateManager or restart activation. Services are fetched
 * from the application context on each call, so the receiver keeps no fields, and paired show and
 * clear actions meet only through the shared ErrorDetailsActivity notification ids.
 */
package com.evtetor.vvm.ui;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evtetor.vvm.AccessController;
import com.evtetor.vvm.AccountStateManager;
import com.evtetor.vvm.ServerState;
import com.evtetor.vvm.VoiceMailApplication;
import com.evtetor.vvm.VoicemailApplicationContext;
import com.evtetor.vvm.conmonitor.ConnectionMonitor;
import com.evtetor.vvm.service.MessageResultReceiver;

import nl.prirotor.vvm.R;

public class UserNotificationPublisher extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent i) {
		// A null action matches none of the strings below, because each comparison calls equals on
		// the literal, so such a broadcast does nothing.
		String action = i.getAction();
		
		if ("com.evtetor.vvm.provider.DATABASE_FULL".equals(action)) {
			showDatabaseFullError(ctx);
			
		} else if ("com.evtetor.vvm.provider.CLEAR_DATABASE_FULL".equals(action)) {
			clearDatabaseFullNotifications(ctx);
			
		} else if ("com.evtetor.vvm.intent.action.CONNECTION_STATUS".equals(action)) {
			// connection problems
			informUserAboutConnectionStatus(ctx, i);
			
		} else if ("com.evtetor.vvm.intent.action.CLEAR_ROAMING_STATUS".equals(action)) {
			// 'roaming ok or blocked, or user just disabled ask roaming
			clearRoamingNotification(ctx);
			
		} else if ("com.evtetor.vvm.util.LOW_MEMORY".equals(action)) {
			showLowMemoryError(ctx);
			
		} else if ("com.evtetor.vvm.util.CLEAR_LOW_MEMORY".equals(action)) {
			clearLowMemoryError(ctx);
			
		} else if ("com.evtetor.vvm.sync.SYNC_ERROR".equals(action)) {
			// user errors encountered (wrong user etc.)
			informUserAboutSyncProblem(ctx, i);
			
		} else if ("com.evtetor.vvm.sync.CLEAR_SYNC_ERROR".equals(action)) {
			clearSyncProblemNotifications(ctx);
			
		} else if ("com.evtetor.vvm.ACCOUNT_STATE".equals(action)) {
			handleAccountStateChanges(ctx, i);
			
		} else if ("com.evtetor.vvm.SIM_CHANGED".equals(action)) {
			showSIMSwapNotification(ctx);
			
		} else if ("com.evtetor.vvm.WRONG_SIM".equals(action)) {
			showWrongSIMError(ctx);
			
		} else if ("com.evtetor.vvm.intent.action.NEW_MESSAGE_WHILE_ROAMING".equals(action)) {
			showCustomNewMessageNotification(ctx);
			
		}
	}

	/**
	 * A success result_code leads to the blocked or provisioned notice; any other code goes to
	 * showResultCodeMessage.
	 */
	private void handleAccountStateChanges(Context ctx, Intent i) {
		// A missing extra yields UNDEFINED. Only -1 and RESULT_CODE_SUCCESS count as a successful
		// state report.
		int resultCode = i.getIntExtra("result_code", AccountStateManager.UNDEFINED);
		
		if ((resultCode == -1) || (resultCode == AccountStateManager.RESULT_CODE_SUCCESS)) {
			// Example: state PROVISIONED with old_state READY shows the provisioned notice, while
			// PROVISIONED followed by PROVISIONED shows nothing. A missing old_state reads as
			// UNDEFINED, so it counts as a change.
			int newState = i.getIntExtra("state", AccountStateManager.UNDEFINED);
			int oldState = i.getIntExtra("old_state", AccountStateManager.UNDEFINED);
			
			// Notifies only on a transition into BLOCKED or PROVISIONED, so repeated broadcasts of an
			// unchanged state stay silent.
			if ((newState == AccountStateManager.BLOCKED) && (oldState != AccountStateManager.BLOCKED)) {
				showUserBlocked(ctx);
				
			} else if ((newState == AccountStateManager.PROVISIONED) && (oldState != AccountStateManager.PROVISIONED)) {
				showUserProvisioned(ctx);
			}
		} else {
			showResultCodeMessage(ctx, i);
		}
	}

	/*
	 * Clears the connection notification when IMAP is allowed and the reported connection problem is WiFi-only or no connectivity;
	 * while roaming, posts the roaming notice.
	 */
	private void informUserAboutConnectionStatus(Context ctx, Intent i) {
		// When IMAP is not allowed, the whole broadcast is ignored, including a roaming choice
		// sent from SettingsActivity.
		AccessController accessController = (AccessController) ((VoicemailApplicationContext) ctx.getApplicationContext())
				.getApplicationService("access_controller");

		if (accessController.isIMAPAllowed()) {
			ConnectionMonitor conMon = (ConnectionMonitor) ((VoicemailApplicationContext) ctx.getApplicationContext())
					.getApplicationService("connection_monitor");

			// Set by the roaming preference in SettingsActivity; other senders of this action may
			// leave it out.
			String roamingSettings = i.getStringExtra("extra_roaming_settings");
			// A missing extra falls back to the monitor's current problem type, so a broadcast
			// without it follows the live connection.
			int connectionProblem = i.getIntExtra("extra_connection_problem_type", conMon.getConnectionProblemType());

			Intent intent;
			// Both types clear the sync-problem notification. Any other type changes
			// nothing.
			if (connectionProblem == ConnectionMonitor.PROBLEM_TYPE_WIFI_CONNECTED) {
				intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);

				NotificationHelper.clearNotification(ctx, ErrorDetailsActivity.ERROR_SYNC);

			} else if (connectionProblem == ConnectionMonitor.PROBLEM_TYPE_NO_CONNECTIVITY) {
				NotificationHelper.clearNotification(ctx, ErrorDetailsActivity.ERROR_SYNC);

			} else if (conMon.isRoaming()) {
				// the roaming problem types, and a roaming user who was not asked yet
				informUserAboutRoamingStatus(ctx, conMon, roamingSettings);
			}
		}
	}

	/*
	 * Start notification that informs the user that roaming is off but required for IMAP. User will decide what to do: allow roaming or go to settings for permission or just dial the mailbox.
	 * Roaming stratgy is decided by {@link ConnectionMonitor} and can also be asking the user always. If user choose to always allow or reject roaming this is prefence is stored and will be used
	 * next time.
	 */
	private void informUserAboutRoamingStatus(Context ctx, ConnectionMonitor conMon, String roamingSettings) {
		
		// An explicit setting string takes priority; null falls back to the monitor's stored
		// strategy. All three branches post under ERROR_NOTIFICATION_ID_ROAMING_HINT, so
		// clearRoamingNotification removes any of them.
		if (isRoamingSettingAsk(ctx, conMon, roamingSettings)) {
			// Example: with the ask setting and no earlier question, the notice offers allow and
			// disallow; once the user has been asked, it follows the stored choice, offering
			// disallow when roaming is allowed and enable or call when it is not.
			if (!conMon.isAlreadyAskedForRoaming()) {
				// let the user decide again and again
				Intent intent = new Intent(ctx, AllowRoamingActivity.class);

				NotificationHelper.showError(ctx, R.string.warning_roaming_ask_title, R.string.warning_roaming_ask_description, R.string.warning_roaming_ask_details,
						ErrorDetailsActivity.ERROR_NOTIFICATION_ID_ROAMING_HINT, intent, R.string.warning_roaming_ask_button_allow, AllowRoamingActivity.ROAMING_ACTION_USER_ALLOWED,
						R.string.warning_roaming_ask_button_disallow, AllowRoamingActivity.ROAMING_ACTION_USER_DISALLOWED);
			} else {
				if (conMon.isUserAllowedRoaming()) {
					// simple description
					Intent intent = new Intent(ctx, AllowRoamingActivity.class);
					NotificationHelper.showError(ctx, R.string.warning_roaming_on_title, R.string.warning_roaming_on_description, R.string.warning_roaming_on_details, ErrorDetailsActivity.ERROR_NOTIFICATION_ID_ROAMING_HINT, intent, R.string.warning_roaming_on_button_disallow, AllowRoamingActivity.ROAMING_ACTION_USER_DISALLOWED, -1, -1);
				} else {
					// show enable roaming
					Intent intent = new Intent(ctx, AllowRoamingActivity.class);
					NotificationHelper.showError(ctx, R.string.warning_roaming_off_title, R.string.warning_roaming_off_description, R.string.warning_roaming_off_details, ErrorDetailsActivity.ERROR_NOTIFICATION_ID_ROAMING_HINT, intent, R.string.warning_roaming_off_button_enable, AllowRoamingActivity.ROAMING_ACTION_USER_ALLOWED, R.string.warning_roaming_off_button_call, AllowRoamingActivity.ROAMING_ACTION_CALL);
				}
			}
		} else if (isRoamingSettingCall(ctx, conMon, roamingSettings)) {
			// Goto Settings or Call mailbox
			Intent intent = new Intent(ctx, AllowRoamingActivity.class);
			
			// Call is checked before System. With a null setting the two are opposites on
			// isRoamingDisabled(), so exactly one of them applies whenever ask does not.
			NotificationHelper.showError(ctx, R.string.warning_roaming_off_title, R.string.warning_roaming_off_description, R.string.warning_roaming_off_details, ErrorDetailsActivity.ERROR_NOTIFICATION_ID_ROAMING_HINT, intent, R.string.warning_roaming_off_button_settings, AllowRoamingActivity.ROAMING_ACTION_SETTINGS, R.string.warning_roaming_off_button_call, AllowRoamingActivity.ROAMING_ACTION_CALL);
		} else if (isRoamingSettingSystem(ctx, conMon, roamingSettings)) {
			// simple description
			Intent intent = new Intent(ctx, AllowRoamingActivity.class);
			// A non-null setting that matches none of the three resource strings fits no branch,
			// and nothing is posted.
			NotificationHelper.showError(ctx, R.string.warning_roaming_on_title, R.string.warning_roaming_on_description, R.string.warning_roaming_on_details, ErrorDetailsActivity.ERROR_NOTIFICATION_ID_ROAMING_HINT, intent, R.string.warning_roaming_on_button_settings, AllowRoamingActivity.ROAMING_ACTION_SETTINGS, -1, -1);
		}
	}

	private void informUserAboutSyncProblem(Context ctx, Intent i) {
		// Used as the intent for the unknown, connect-failed and missing-params notices; the
		// login-failed path builds a dial intent instead.
		Intent intent = new Intent(ctx, MessagesListActivity.class);

		// A missing reason defaults to UNKNWON and shows the unknown-error notification. Reasons
		// other than the four below show nothing.
		int reason = i.getIntExtra("extra_sync_error_reason", MessageResultReceiver.UNKNWON);
		String errorDetails = i.getStringExtra("extra_sync_error_details");

		switch (reason) {
		case MessageResultReceiver.UNKNWON:
			// unknown
			NotificationHelper.showError(ctx, R.string.error_unknown_error, R.string.error_unknown_error_description, R.string.error_unknown_error_details,
					ErrorDetailsActivity.ERROR_SYNC, intent, R.string.error_unknown_error_button, -1, -1, -1);
			break;

		case MessageResultReceiver.CONNECT_FAILED:
			// connect failed
			NotificationHelper.showError(ctx, R.string.error_connect_failed, R.string.error_connect_failed_description, R.string.error_connect_failed_details,
					ErrorDetailsActivity.ERROR_SYNC, intent, R.string.error_connect_failed_button, -1, -1, -1);
			break;
		case MessageResultReceiver.LOGIN_FAILED:
			// login failed
			informUserAboutLoginFailedProblem(ctx, errorDetails);
			break;
		case MessageResultReceiver.MISSING_SERVER_PARAMS:
			// missing login params
			NotificationHelper.showError(ctx, R.string.error_missing_server_params, R.string.error_missing_server_params_description, R.string.error_missing_server_params_details,
					ErrorDetailsActivity.ERROR_SYNC, intent, R.string.error_missing_server_params_button, -1, -1, -1);
			break;
		}
	}

	private void informUserAboutLoginFailedProblem(Context ctx, String errorDetails) {
		// Cast to VoiceMailApplication rather than the context interface because reActivateService
		// is needed below.
		VoiceMailApplication vapp = (VoiceMailApplication) ctx.getApplicationContext();
		AccountStateManager accountState = (AccountStateManager) vapp
				.getApplicationService("account_state_manager");

		if (errorDetails != null) {
			// Lower-casing makes the matches below case-insensitive, e.g. "NO Invalid Password"
			// becomes "no invalid password"; a null detail matches nothing and reaches the generic
			// login-failed notice.
			errorDetails = errorDetails.toLowerCase();
		}

		// Built from the TUI access number in ServerState; an ACTION_CALL intent places the call
		// directly when started, with no dialer step.
		Uri number = Uri.fromParts("tel", ServerState.getInstance().getTuiAccessNumber(),
				null);
		Intent dial = new Intent("android.intent.action.CALL", number);

		if ("no unknown user".equals(errorDetails)) {
			// BLOCKED is stored before the notice is posted.
			accountState.setState(AccountStateManager.BLOCKED);
			NotificationHelper.showError(ctx, R.string.error_unknown_error, R.string.error_unknown_user_description, R.string.error_unknown_user_details,
					ErrorDetailsActivity.ERROR_SYNC, dial, R.string.error_unknown_user_button, -1, -1, -1);
		} else if ("no unknown client".equals(errorDetails) || "no unknown device".equals(errorDetails)) {
			// The state is reset to UNKNOWN before reactivation starts. An unknown client or device
			// shows no notification.
			accountState.setState(AccountStateManager.UNKNOWN);
			vapp.reActivateService();
		} else if ("no invalid password".equals(errorDetails)) {
			// The same reset and reactivation as the unknown-client case, followed by an
			// invalid-password notice.
			accountState.setState(AccountStateManager.UNKNOWN);
			vapp.reActivateService();

			NotificationHelper.showError(ctx, R.string.error_invalid_password, R.string.error_invalid_password_description, R.string.error_invalid_password_details,
					ErrorDetailsActivity.ERROR_SYNC, dial, R.string.error_invalid_password_button, -1, -1, -1);
		} else if ("no service is not provisioned".equals(errorDetails)) {
			accountState.setState(AccountStateManager.BLOCKED);
			NotificationHelper.showError(ctx, R.string.error_not_provisioned, R.string.error_not_provisioned_description, R.string.error_not_provisioned_details,
					ErrorDetailsActivity.ERROR_SYNC, dial, R.string.error_not_provisioned_button, -1, -1, -1);
		} else if ("no service is not activated".equals(errorDetails)) {
			accountState.setState(AccountStateManager.UNKNOWN);
			vapp.reActivateService();

			NotificationHelper.showError(ctx, R.string.error_not_activated, R.string.error_not_activated_description, R.string.error_not_activated_details,
					ErrorDetailsActivity.ERROR_SYNC, dial, R.string.error_not_activated_button, -1, -1, -1);
		} else if ("no user is blocked".equals(errorDetails)) {			
			// The account state is left unchanged here, unlike the "not provisioned" case, which
			// sets BLOCKED.
			showUserBlocked(ctx);
		} else {
			NotificationHelper.showError(ctx, R.string.error_login_failed, R.string.error_login_failed_description, R.string.error_login_failed_details,
					ErrorDetailsActivity.ERROR_SYNC, dial, R.string.error_login_failed_button, -1, -1, -1);
		}
	}

	private void showUserBlocked(Context ctx) {
		// Posted under ERROR_SYNC like the sync errors, so CLEAR_SYNC_ERROR and the
		// connection-status clears also remove it.
		Intent intent = new Intent(ctx, ErrorDetailsActivity.class);
		NotificationHelper.showError(ctx, R.string.error_blocked, R.string.error_blocked_description, R.string.error_blocked_details,
				ErrorDetailsActivity.ERROR_SYNC, intent, -1, -1, -1, -1);
	}

	private void showUserProvisioned(Context ctx) {
		Uri number = Uri.fromParts("tel", ServerState.getInstance().getTuiAccessNumber(),
				null);
		Intent dial = new Intent("android.intent.action.CALL", number);
		NotificationHelper.showError(ctx, R.string.error_provisioned, R.string.error_provisioned_description, R.string.error_provisioned_details,
				ErrorDetailsActivity.ERROR_SYNC, dial, R.string.error_provisioned_button, -1, -1, -1);
	}

	private void clearSyncProblemNotifications(Context ctx) {
		// Sync, login, blocked, provisioned and result-code notices all share ERROR_SYNC, so this
		// one call removes any of them.
		NotificationHelper.clearNotification(ctx, ErrorDetailsActivity.ERROR_SYNC);
	}

	private void showDatabaseFullError(Context ctx) {
		// Posted with no intent; CLEAR_DATABASE_FULL removes it through the matching
		// ERROR_DATABASE id.
		NotificationHelper.showError(ctx, R.string.error_database_full, R.string.error_database_full_description, R.string.error_database_full_details,
				ErrorDetailsActivity.ERROR_DATABASE, null, -1);
	}

	private void clearDatabaseFullNotifications(Context ctx) {
		NotificationHelper.clearNotification(ctx, ErrorDetailsActivity.ERROR_DATABASE);
	}

	private void showWrongSIMError(Context ctx) {
		NotificationHelper.showError(ctx, R.string.error_wrong_sim, R.string.error_wrong_sim_description, R.string.error_wrong_sim_details, ErrorDetailsActivity.ERROR_WRONG_SIM,
				null, -1);
	}

	private void showSIMSwapNotification(Context context) {
		final Intent intent = new Intent(context,
				PermanentSimSwapActivity.class);
		
		// Notification.FLAG_NO_CLEAR keeps the user's clear-all from removing this notice, and no
		// action in onReceive clears ERROR_SIM_CHANGED.
		NotificationHelper.showError(context,
				R.string.error_sim_changed,
				R.string.error_sim_changed_description,
				R.string.error_sim_changed_details,
				ErrorDetailsActivity.ERROR_SIM_CHANGED, intent,
				R.string.error_sim_changed_button,
				Notification.FLAG_NO_CLEAR);
	}

	private void showLowMemoryError(Context ctx) {
		// Paired with clearLowMemoryError through the shared ERROR_LOW_MEMORY id.
		NotificationHelper.showError(ctx, R.string.error_low_memory, R.string.error_low_memory_description, R.string.error_low_memory_details, ErrorDetailsActivity.ERROR_LOW_MEMORY,
				null, -1);
	}

	private void clearLowMemoryError(Context ctx) {
		NotificationHelper.clearNotification(ctx, ErrorDetailsActivity.ERROR_LOW_MEMORY);
	}

	private void showResultCodeMessage(Context ctx, Intent i) {
		// -1 and RESULT_CODE_SUCCESS are success codes and show nothing, matching the check in
		// handleAccountStateChanges.
		int resultCode = i.getIntExtra("result_code", AccountStateManager.UNDEFINED);

		// Codes not listed here show nothing.
		switch (resultCode) {
		case -1:
		case AccountStateManager.RESULT_CODE_SUCCESS:
			break;
		case AccountStateManager.RESULT_CODE_SYSTEM_ERROR:
			// System error and mailbox unknown post the same unknown-user texts, and the received
			// broadcast itself is passed as the intent.
			NotificationHelper.showError(ctx, R.string.error_unknown_error, R.string.error_unknown_user_description, R.string.error_unknown_user_details,
					ErrorDetailsActivity.ERROR_SYNC, i, -1, -1, -1, -1);
			break;
		case AccountStateManager.RESULT_CODE_MAILBOX_UNKNOWN:
			NotificationHelper.showError(ctx, R.string.error_unknown_error, R.string.error_unknown_user_description, R.string.error_unknown_user_details,
					ErrorDetailsActivity.ERROR_SYNC, i, -1, -1, -1, -1);
			break;
		case AccountStateManager.RESULT_CODE_SUBSCRIBER_ERROR:
			NotificationHelper.showError(ctx, R.string.error_subscriber, R.string.error_subscriber_description, R.string.error_subscriber_details, ErrorDetailsActivity.ERROR_SYNC,
					i, -1, -1, -1, -1);
			break;
		case AccountStateManager.RESULT_CODE_VVM_NOT_ACTIVATED:
			NotificationHelper.showError(ctx, R.string.error_not_activated, R.string.error_not_activated_description, R.string.error_not_activated_details,
					ErrorDetailsActivity.ERROR_SYNC, i, R.string.error_not_activated_button, -1, -1, -1);
			break;
		case AccountStateManager.RESULT_CODE_VVM_NOT_PROVISIONED:
			String alternativeURL = i.getStringExtra("activation_url");

			String infoMessage;
			// Example: an activation_url extra is inserted into the
			// error_not_provisioned_details_goto_utl format; without it, the plain details string
			// is used.
			if (alternativeURL != null) {
				infoMessage = ctx.getString(R.string.error_not_provisioned_details_goto_utl, alternativeURL);
			} else {
				infoMessage = ctx.getString(R.string.error_not_provisioned_details);
			}

			Uri number = Uri.fromParts("tel", ServerState.getInstance().getTuiAccessNumber(),
					null);
			Intent dial = new Intent("android.intent.action.CALL", number);

			// The details go in as a resolved String rather than a resource id, through an
			// overload that takes one more argument than the other calls.
			NotificationHelper.showError(ctx, R.string.error_not_provisioned, R.string.error_not_provisioned_description, infoMessage,
					ErrorDetailsActivity.ERROR_SYNC, dial, R.string.error_not_provisioned_button, -1, -1, -1, 0);
			break;
		case AccountStateManager.RESULT_CODE_VVM_CLIENT_UNKNOWN:
			NotificationHelper.showError(ctx, R.string.error_client_unknown, R.string.error_client_unknown_description, R.string.error_client_unknown_details,
					ErrorDetailsActivity.ERROR_SYNC, i, -1, -1, -1, -1);
			break;

		case AccountStateManager.RESULT_CODE_VVM_NOT_INITIALIZED:
			NotificationHelper.showError(ctx, R.string.error_client_not_initialized, R.string.error_client_not_initialized_description, R.string.error_client_not_initialized_details,
					ErrorDetailsActivity.ERROR_SYNC, i, -1, -1, -1, -1);
			break;
		}
	}

	private void showCustomNewMessageNotification(Context ctx) {
		// Posted for NEW_MESSAGE_WHILE_ROAMING under CUSTOM_NM_NOTIFY; no action handled here
		// clears it.
		NotificationHelper.showError(ctx, R.string.messageWaitingMsg, R.string.messageWaiting_title, R.string.messageWaiting_text,
				ErrorDetailsActivity.CUSTOM_NM_NOTIFY, null, -1);
	}

	private void showSmsSendingFailed(Context ctx) {
		NotificationHelper.showError(ctx, R.string.error_no_sms_answer, R.string.error_no_sms_answer_description, R.string.error_no_sms_answer_details,
				ErrorDetailsActivity.ERROR_SMS, null, -1);
	}

	private void clearRoamingNotification(Context ctx) {
		NotificationHelper.clearNotification(ctx, ErrorDetailsActivity.ERROR_NOTIFICATION_ID_ROAMING_HINT);
	}

	private void clearSmsSendingFailed(Context ctx) {
		NotificationHelper.clearNotification(ctx, ErrorDetailsActivity.ERROR_SMS);
	}

	private static boolean isRoamingSettingAsk(Context ctx, ConnectionMonitor conMon, String roamingSettings) {
		// A null setting defers to conMon.isAskUserForRoaming(); a non-null one must equal the ask
		// resource string exactly.
		return (roamingSettings == null && conMon.isAskUserForRoaming())
				|| (roamingSettings != null && roamingSettings.equals(ctx.getResources().getString(R.string.settings_roaming_value_ask)));
	}

	private static boolean isRoamingSettingSystem(Context ctx, ConnectionMonitor conMon, String roamingSettings) {
		// With a null setting this is true whenever roaming is not disabled, so it can overlap ask
		// and is only reached when ask is false.
		return (roamingSettings == null && !conMon.isRoamingDisabled())
				|| (roamingSettings != null && roamingSettings.equals(ctx.getResources().getString(R.string.settings_roaming_value_system)));
	}

	private static boolean isRoamingSettingCall(Context ctx, ConnectionMonitor conMon, String roamingSettings) {
		// Example: a null setting, no asking and roaming disabled make this true, and the
		// settings-or-call notice is posted.
		return (roamingSettings == null && conMon.isRoamingDisabled())
				|| (roamingSettings != null && roamingSettings.equals(ctx.getResources().getString(R.string.settings_roaming_value_call)));
	}
}
