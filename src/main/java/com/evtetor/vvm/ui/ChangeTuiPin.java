/*
 * Lets the user change their PIN. The three entry fields are capped at the server's maximum
 * length, and onOkButton checks the input before handing the old and new PIN to MessageService. A
 * result receiver is kept across configuration changes through
 * onRetainCustomNonConfigurationInstance and rebound in onCreate, so a late success or failure
 * still reaches the live screen. Every outcome is shown through showDialog/onCreateDialog, keyed
 * by the int ids below. On failure the receiver stores the server's reason in reasonText, which
 * getPinUploadInfo reads once and clears.
 */
package com.evtetor.vvm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.evtetor.vvm.AccessController;
import com.evtetor.vvm.ServerState;
import com.evtetor.vvm.VoiceMailApplication;
import com.evtetor.vvm.VoicemailApplicationContext;
import com.evtetor.vvm.service.MessageResultReceiver;
import com.evtetor.vvm.service.MessageService;

import java.lang.ref.WeakReference;

import nl.prirotor.vvm.R;

public class ChangeTuiPin extends SherlockFragmentActivity implements View.OnClickListener {

	private final static String TAG = "TUI_PIN";

	public static final String HIDE_BUTTONS = "hideButtons";

	/**
	 * All dialog ids share one numbering space in onCreateDialog's switch, so every value must
	 * stay distinct.
	 */
	private static final int PIN_UPLOAD_FAILURE = 4;
	private static final int PIN_UPLOAD_SUCCESS = 5;
	private static final int PIN_ERROR_NO_CURRENT_PIN = 6;
	private static final int PIN_ERROR_NO_NEW_PIN = 7;
	private static final int PIN_ERROR_CURRENT_PIN_TOO_SHORT = 8;
	
	private static final int PROGRESS_DIALOG = 1;
	private static final int PIN_ERROR_TOO_SHORT = 2;
	private static final int PIN_ERROR_NEW_PIN_AND_CONFIRMATION_DONT_MATCH = 3;

	private TextView currentPinTextView;
	private TextView newPinTextView;
	private TextView confirmPinTextView;
	private View changePinButton;
	/**
	 * The receiver for the current PIN change; it is returned on recreation so the pending result
	 * is not lost.
	 */
	private TUIPinMessageResultReceiver resultReceiver;
	/**
	 * Written by the receiver's onFailure from the "REASON" extra and consumed by getPinUploadInfo
	 * when the failure dialog is built.
	 */
	private String reasonText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.change_tui_pin);
		
		// Null on a first start; after a configuration change it is the receiver returned by
		// onRetainCustomNonConfigurationInstance.
		resultReceiver = (TUIPinMessageResultReceiver) getLastCustomNonConfigurationInstance();
		
		if (resultReceiver != null) {
			// Points the surviving receiver at this new instance, so results dismiss and show
			// dialogs on the visible screen.
			resultReceiver.rebind(this);
		}
		
		initChangeTUIPinView();
	}

	private void initChangeTUIPinView() {
		// One LengthFilter array is shared by all three fields, so typing past the server maximum
		// is cut off in each of them.
		int maxLength = ServerState.getInstance().getMaxPasswordLength();
		InputFilter[] maxLengthFilter = new InputFilter[] {
				new InputFilter.LengthFilter(maxLength) };

		currentPinTextView = (TextView) findViewById(R.id.nut_current_pin_dialog_text_entry);
		currentPinTextView.setFilters(maxLengthFilter);

		newPinTextView = (TextView) findViewById(R.id.nut_new_pin_dialog_text_entry);
		newPinTextView.setFilters(maxLengthFilter);

		confirmPinTextView = (TextView) findViewById(R.id.nut_pin_confirm_text_entry);
		confirmPinTextView.setFilters(maxLengthFilter);

		changePinButton = findViewById(R.id.nut_change_pin_button);
		changePinButton.setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Runs only the first time an id is shown; later showDialog calls reuse the cached dialog
		// unless removeDialog was called for that id.
		Dialog dialog;

		switch (id) {
		case PROGRESS_DIALOG: {
			dialog = getProgressDialog(R.string.nut_pin_upload_new_pin);
			break;
		}
		case PIN_ERROR_TOO_SHORT: {
			dialog = getPinErrorDialog();
			break;
		}
		case PIN_ERROR_NEW_PIN_AND_CONFIRMATION_DONT_MATCH: {
			dialog = getInfoDialog(R.string.nut_pin_error_dialog_wrong_pin_title,
					R.string.nut_pin_error_dialog_wrong_pin_msg, R.string.ok, true);
			break;
		}
		// The message is picked when the dialog is built, from whatever reasonText holds at that
		// moment.
		case PIN_UPLOAD_FAILURE: {
			dialog = getInfoDialog(
					R.string.nut_pin_error_dialog_wrong_pin_change_title,
					getPinUploadInfo(), R.string.ok,
					true);
			break;
		}
		case PIN_UPLOAD_SUCCESS: {
			// Passing false makes OK finish the activity, so a successful change closes the
			// screen.
			dialog = getInfoDialog(
					R.string.nut_pin_dialog_pin_change_title,
					R.string.nut_pin_dialog_pin_change_msg,
					R.string.ok, false);
			break;
		}
		case PIN_ERROR_NO_CURRENT_PIN: {
			dialog = getInfoDialog(R.string.nut_pin_error_dialog_wrong_pin_title,
					R.string.nut_pin_error_dialog_no_current_pin_msg, R.string.ok, true);
			break;
		}
		case PIN_ERROR_NO_NEW_PIN: {
			dialog = getInfoDialog(R.string.nut_pin_error_dialog_wrong_pin_title,
					R.string.nut_pin_error_dialog_no_new_pin_msg, R.string.ok, true);
			break;
		}
		case PIN_ERROR_CURRENT_PIN_TOO_SHORT: {
			dialog = getInfoDialog(R.string.nut_pin_error_dialog_wrong_pin_title,
					R.string.nut_pin_error_dialog_current_pin_too_short_msg, R.string.ok, true);
			break;
		}
		default: {
			Log.w(TAG, "Unknown dialog id " + id);
			dialog = super.onCreateDialog(id);
			break;
		}
		}

		return dialog;
	}

	/**
	 * The first matching substring wins. For example, a reason containing "old password mismatch"
	 * gives the old-mismatch message, while a null or unmatched reason keeps the generic message.
	 */
	private int getPinUploadInfo() {
		int pinChangedInfo = R.string.nut_pin_error_dialog_wrong_pin_change_msg;
		
		if (reasonText != null) {
			if (reasonText.indexOf("password too weak") != -1) {
				pinChangedInfo = R.string.nut_pin_error_dialog_wrong_pin_change_msg_pwd_weak;
			}
			else {
				if (reasonText.indexOf("old password mismatch") != -1) {
					pinChangedInfo = R.string.nut_pin_error_dialog_wrong_pin_change_msg_pwd_old_mismatch;
				}
				else {
					if (reasonText.indexOf("contains invalid characters") != -1) {
						pinChangedInfo =  R.string.nut_pin_error_dialog_wrong_pin_change_msg_pwd_invalid_char;
					}
				}
			}
		}
		
		// Clearing it means a later failure that has no reason does not reuse a stale one.
		reasonText = null;
		
		return pinChangedInfo;
	}
	
	@Override
	public void onClick(View button) {
		if (button == changePinButton) {
			onOkButton();
		}
	}
	
	private void onOkButton() {

		String newPIN = newPinTextView.getText().toString();
		String confirmPIN = confirmPinTextView.getText().toString();
		String currentPIN = currentPinTextView.getText().toString();

		int pinMinLength = ServerState.getInstance().getMinPasswordLength();

		boolean newAndCurrentPinAreNotEmpty = 
						!(TextUtils.isEmpty(currentPIN) 
						  || TextUtils.isEmpty(newPIN));

		boolean newAndCurrentPinHasRequiredLength = 
							newPIN.length() >= pinMinLength 
							&& currentPIN.length() >= pinMinLength;

		
		// All three checks must pass. With a minimum of 4, current "1234", new "5678" and
		// confirmation "5678" pass; a confirmation of "567" goes to the else branch.
		if (newAndCurrentPinAreNotEmpty 
				&& newAndCurrentPinHasRequiredLength
				&& newPIN.equals(confirmPIN)) {
			// Everything is OK - We are ready to update server with the new TUI PIN
			if (isEnteredPINvalid(newPIN)) {
				// The progress dialog cannot be cancelled. The result receiver dismisses it on
				// both success and failure, and so does a refusal without IMAP access.
				showDialog(PROGRESS_DIALOG);
				// changeTUIPin throws IllegalStateException when IMAP access is not allowed.
				try {
					changeTUIPin(currentPIN, newPIN);
				} catch (IllegalStateException e) {
					dismissDialog(PROGRESS_DIALOG);
					// Removing the dialog first forces a rebuild, so its message reflects the
					// current reasonText rather than an earlier one.
					removeDialog(PIN_UPLOAD_FAILURE);
					showDialog(PIN_UPLOAD_FAILURE);
				}
			}

		} else {
			// Only the new PIN and its confirmation are cleared; the current PIN stays as typed.
			clearNewPins();

			// Exactly one dialog is shown, in this order: mismatch, empty current, empty new,
			// current too short, new too short. For example, an empty current PIN with a
			// mismatched confirmation reports the mismatch.
			if (!newPIN.equals(confirmPIN)) {
				showDialog(PIN_ERROR_NEW_PIN_AND_CONFIRMATION_DONT_MATCH);
			}
			else {
				if (TextUtils.isEmpty(currentPIN))
					showDialog(PIN_ERROR_NO_CURRENT_PIN);
				else {
					if (TextUtils.isEmpty(newPIN))
						showDialog(PIN_ERROR_NO_NEW_PIN);
					else {
						if (currentPIN.length() < pinMinLength) {
							showDialog(PIN_ERROR_CURRENT_PIN_TOO_SHORT);
						}
						else {
							if (newPIN.length() < pinMinLength) {
								showDialog(PIN_ERROR_TOO_SHORT);
							}
						}
					}					
				}
			}
		}
	}
	
	private void clearNewPins() {
		newPinTextView.setText(null);
		confirmPinTextView.setText(null);
		newPinTextView.requestFocus();
	}

	private Dialog getProgressDialog(int state) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(state));
		// It cannot be cancelled, so only dismissDialog from the receiver or the catch block ends
		// it.
		progressDialog.setCancelable(false);

		return progressDialog;
	}

	protected boolean isEnteredPINvalid(String newPIN) {

		boolean toShort = isNewPinToShort(newPIN);

		if (toShort) {
			return false;
		}

		return true;
	}

	private boolean isNewPinToShort(String newPIN) {
		int pinMinLength = ServerState.getInstance().getMinPasswordLength();
		// A PIN whose length equals the minimum counts as long enough; with a minimum of 4, "1234"
		// is not too short.
		if (pinMinLength <= newPIN.length()) {
			return false;
		}
		return true;		
	}

	private void changeTUIPin(String currentPin, String newPin) {
		AccessController accessController = (AccessController) ((VoicemailApplicationContext) getApplicationContext())
				.getApplicationService("access_controller");

		// Check if IMAP access is available
		if (accessController.isIMAPAllowed()) {
			// A new receiver replaces any earlier one. Its Handler is created on the UI thread, so
			// its callbacks can touch views.
			resultReceiver = new TUIPinMessageResultReceiver(new Handler(), this);
			Intent intent = MessageService.createIntent(this,
					MessageService.ACTION_CHANGE_TUI_PWD, resultReceiver);
			// These extra keys are how the old and new PIN reach MessageService.
			intent.putExtra("oldPw", currentPin);
			intent.putExtra("newPw", newPin);
			startService(intent);
		} else
			throw new IllegalStateException("changeTUIPin called but IMAP communication is disabled.");
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Null if no change has been started yet; onCreate then skips the rebind.
		return resultReceiver;
	}

	private Dialog getPinErrorDialog() {
		int requiredPinLength = ServerState.getInstance()
				.getMinPasswordLength();

		// The minimum length is formatted into the message; with a minimum of 4, the text is built
		// with 4.
		String tooShort = getString(R.string.nut_pin_error_dialog_short_pin_msg, requiredPinLength);

		return getInfoDialog(R.string.nut_pin_error_dialog_short_pin_title, tooShort, R.string.ok, true);
	}

	protected Dialog getInfoDialog(int title, int msg, final int button,
			final boolean cancelView) {
		// Resolves the message resource to a string and delegates to the String overload.
		return getInfoDialog(title, getString(msg), button, cancelView);
	}

	private Dialog getInfoDialog(int title, final String msg, final int button,
			final boolean cancelView) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		// Back cannot close these dialogs; only the positive button does.
		builder.setCancelable(false);
		builder.setPositiveButton(button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// When cancelView is false, confirming the dialog also ends the activity;
						// only the success dialog passes false.
						if (!cancelView) {
							finish();
						} 					
					}
				});

		return builder.create();
	}

	/**
	 * Holds the activity weakly so a retained receiver does not keep a destroyed instance alive.
	 * rebind swaps in the replacement instance, and every result goes to the bound instance.
	 */
	private class TUIPinMessageResultReceiver extends MessageResultReceiver {

		/**
		 * Replaced by rebind after recreation, so getBoundActivity returns the latest instance.
		 */
		private WeakReference<ChangeTuiPin> activityRef;

		public TUIPinMessageResultReceiver(Handler handler, ChangeTuiPin activity) {
			super(handler);
			activityRef = new WeakReference<ChangeTuiPin>(activity);
		}
		
		public void rebind(ChangeTuiPin activity) {
			activityRef = new WeakReference<ChangeTuiPin>(activity);
		}

		@Override
		protected void onSuccess() {
			Log.d(TAG, "Changed TUI PIN successfully.");
			super.onSuccess();
			ChangeTuiPin screen = getBoundActivity();
			// The progress dialog goes first, so the result dialog is not shown behind a spinner
			// that cannot be cancelled.
			screen.dismissDialog(PROGRESS_DIALOG);
			screen.showDialog(PIN_UPLOAD_SUCCESS);
		}

		@Override
		protected void onFailure(int messageResourceId) {
			Log.d(TAG, "Changing TUI PIN fails.");
			super.onFailure(messageResourceId);
			ChangeTuiPin screen = getBoundActivity();
			screen.dismissDialog(PROGRESS_DIALOG);
			
			Bundle extras = getExtras();
			// Reset first so that a result without extras leaves no reason and the generic failure
			// message is used.
			screen.reasonText = null;
			
			if (extras != null) {
				screen.reasonText = extras.getString("REASON");
			}
			
			// All three fields are cleared on failure, and focus goes back to the current-PIN
			// field for a fresh attempt.
			screen.currentPinTextView.setText(null);
			screen.newPinTextView.setText(null);
			screen.confirmPinTextView.setText(null);
			screen.currentPinTextView.requestFocus();
			// The dialog is built anew, so its message follows this failure's reason.
			screen.removeDialog(PIN_UPLOAD_FAILURE);
			screen.showDialog(PIN_UPLOAD_FAILURE);
		}

		private ChangeTuiPin getBoundActivity() {
			return activityRef.get();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The up/home id comes from VoiceMailApplication; selecting it closes this screen.
		if (menuItem.getItemId() == VoiceMailApplication.getStaticAndroidHomeId(this)) {
			finish();
			return true;
		}
		// Returning false lets other handlers process any item not handled here.
		return false;
	}

}
