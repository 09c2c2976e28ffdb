/*
 * Runs the first-time or forced login screen, where the user enters an MSISDN, a mailbox number
 * and a PIN. The login button is enabled only while all three are filled and the PIN has 4 to 6
 * characters. A click stores the cleaned credentials in ServerState, shows a wait dialog with a
 * timeout and runs a status request on a background executor; a failed request or an error status
 * becomes one result code that dismissWaitDialog turns into an error dialog. Success does not come
 * from the request itself: the dialog closes with RESULT_OK only when an account-state broadcast
 * reports PROVISIONED or READY, which opens the message list. The dialog flag, the receiver
 * registration and the forced-login flag are kept across recreation through the saved state.
 */
package com.evtetor.vvm.prirotor.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evtetor.vvm.AccountStateManager;
import com.evtetor.vvm.ServerState;
import com.evtetor.vvm.VoicemailApplicationContext;
import com.evtetor.vvm.ui.AbstractVvmFragmentActivity;
import com.evtetor.vvm.ui.LoginErrorDialog;
import com.evtetor.vvm.ui.MessagesListActivity;
import com.evtetor.vvm.ui.WaitForStatusDialog;
import android.os.AsyncTask;
import com.evtetor.vvm.util.ConcurrencyUtil;
import com.evtetor.vvm.prirotor.connector.PrirotorConnector;
import com.evtetor.vvm.prirotor.connector.PrirotorConnectorException;
import com.evtetor.vvm.prirotor.connector.PrirotorConnectorImpl;
import com.evtetor.vvm.prirotor.domain.Status;

import java.net.URI;

import org.apache.http.HttpStatus;

import nl.prirotor.vvm.R;

/**
 * An activity which handles the initial setup of the application. It retrieves
 * the msisdn, mailbox number and pin from the user and then requests the
 * mailbox status from the server.
 * 
 */
public class PrirotorLoginActivity extends AbstractVvmFragmentActivity {

    /**
     * These two turn the timeout resource, given in minutes, into milliseconds for postDelayed.
     */
    public static final int SECONDS_PER_MINUTE = 60;

    public static final int MILLISECONDS_PER_SECOND = 1000;

    /**
     * These result codes belong to this screen; RESULT_TIMEOUT reaches dismissWaitDialog directly,
     * and the others arrive as codes carried by PrirotorConnectorException.
     */
    public static final int RESULT_DEFAULT_PIN = 1110;

    public static final int RESULT_TIMEOUT = 1300;

    public static final int RESULT_INAVLID_MSISDN = 1200;

    public static final int RESULT_AUTHENTICATION_FAILURE = 1100;

    public static final int RESULT_CONNECTION_FAILURE = 1000;

    public static final String ERROR_DIALOG = "errorDialog";

    public static final String WAIT_DIALOG = "waitDialog";


    public static final String EXTRA_FORCE_LOGIN = "force_login";

    public static final String EXTRA_MSISDN = "msisdn";

    public static final String ACTION_UPDATE_MSISDN = "com.evtetor.vvm.prirotor.ui.UPDATE_MSISDN";
    
    /**
     * This limit caps only the typed MSISDN; the area code that cleanupMSISDN prepends is not
     * counted.
     */
    private static final int MSISDN_MAX_LENGTH = 8;

    public static final int PIN_LENGTH_MIN = 4;
    public static final int PIN_LENGTH_MAX = 6;
    /**
     * The input filter cap equals PIN_LENGTH_MAX, so a typed PIN never grows past what
     * checkLoginParameter accepts.
     */
    private static final int PIN_MAX_LENGTH = 6;

    /**
     * Set once the account-state receiver is registered, so that onDestroy unregisters only a
     * receiver that was registered.
     */
    private boolean registered;

    /**
     * True when this screen was opened to register again; it shows the hint text and is kept
     * across recreation.
     */
    private boolean loginForced = false;

    private class LoginClickListener implements View.OnClickListener {

	private EditText msisdn;
	private EditText mailbox;
	private EditText pin;

	public LoginClickListener(EditText msisdn, EditText mailbox, EditText pin) {
	    this.msisdn = msisdn;
	    this.mailbox = mailbox;
	    this.pin = pin;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
	    // Credentials are saved before the request starts, so they stay stored even if the login
	    // then fails.
	    updateCredentials(msisdn.getText().toString(),
		    mailbox.getText().toString(), pin.getText().toString());
	    showWaitDialog();
	    AsyncTask<Void, Void, Integer> requestStatusInBackgroundTask = new AsyncTask<Void, Void, Integer>() {

		@Override
		protected Integer doInBackground(Void... arg) {
		    // The connector gets the same cleaned MSISDN that updateCredentials stored, together
		    // with the raw mailbox and PIN.
		    PrirotorConnector connector = createPrirotorConnector(
			    cleanupMSISDN(msisdn.getText().toString()),
			    mailbox.getText().toString(), pin.getText()
				    .toString());
		    try {
			executeStatusRequest(connector);
		    } catch (PrirotorConnectorException ex) {
			// The exception's code becomes the result; it is either one of this screen's RESULT_
			// codes or any other code set by the connector.
			return ex.getCode();
		    }
		    return HttpStatus.SC_OK;
		}

		@Override
		protected void onPostExecute(Integer result) {
		    // On SC_OK the wait dialog stays open, because it is closed by the account-state
		    // broadcast or by the timeout, not here.
		    if (result != HttpStatus.SC_OK) {
			handleStatusRequestException(result);
		    }
		}

	    };
	    requestStatusInBackgroundTask.executeOnExecutor(
		    ConcurrencyUtil.getExecutor());
	}

    }

    private class AccountStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    // Any other state, including UNDEFINED when the extra is missing, leaves the dialog open.
	    int newState = intent.getIntExtra("state", AccountStateManager.UNDEFINED);
	    if (newState == AccountStateManager.PROVISIONED || newState == AccountStateManager.READY) {
		dismissWaitDialog(RESULT_OK);
	    }
	}

    }

    private class LoginParametersWatcher implements TextWatcher {

	private Button login;
	private EditText msisdn;
	private EditText mailbox;
	private EditText pin;

	public LoginParametersWatcher(Button login, EditText msisdn,
		EditText mailbox, EditText pin) {
	    this.login = login;
	    this.msisdn = msisdn;
	    this.mailbox = mailbox;
	    this.pin = pin;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
	    // nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
	 * int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
	    // nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence,
	 * int, int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
		int count) {
	    checkLoginParameter();
	}

	/**
	 * Enables the login button only if msisdn, mailbox and a pin of valid
	 * length have been entered.
	 */
	public void checkLoginParameter() {
	    // Example: msisdn '612', mailbox '1' and pin '123' keep the button disabled because the
	    // PIN is shorter than 4; typing a fourth digit enables it.
	    boolean gotLoginParameter = true;
	    String _msisdn = msisdn.getText().toString();
	    if (_msisdn.length() < 1) {
		gotLoginParameter = false;
	    }
	    if (TextUtils.isEmpty(mailbox.getText().toString())) {
		gotLoginParameter = false;
	    }
	    String _pin = pin.getText().toString();
	    if (TextUtils.isEmpty(_pin)) {
		gotLoginParameter = false;
	    } else if (_pin.length() < PIN_LENGTH_MIN || _pin.length() > PIN_LENGTH_MAX) {
		gotLoginParameter = false;
	    }
	    login.setEnabled(gotLoginParameter);

	}

    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// A flag saved earlier wins, and the launching intent's force_login extra is read only when
	// that flag is false.
	if (savedInstanceState != null) {
	    loginForced = savedInstanceState.getBoolean("loginForced", false);
	}
	if (!loginForced) {
	    loginForced = getIntent().getBooleanExtra(EXTRA_FORCE_LOGIN, false);
	}
	
	NotificationManager systemNotificationService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	// Removes any re-register notification posted by PrirotorRegisterReceiver, since the screen it
	// opens is now showing.
	systemNotificationService.cancel(PrirotorRegisterReceiver.REGISTER_NOTIFICATION_ID);
	
	AccountStateManager accountStateManager = (AccountStateManager) ((VoicemailApplicationContext) getApplicationContext()).getApplicationService("account_state_manager");
	accountStateManager.setState(AccountStateManager.UNDEFINED);
	
	setTitle(R.string.title);
	setContentView(R.layout.login);
	if (loginForced) {
	    TextView reregister = (TextView) findViewById(R.id.reregister_hint);
	    reregister.setVisibility(View.VISIBLE);
	}

	if (statusReceiver != null) {
	    registered = true;
	    // The receiver is registered before any click, so a state broadcast that arrives during
	    // the request is not missed.
	    registerReceiver(statusReceiver, new IntentFilter(
		    "com.evtetor.vvm.ACCOUNT_STATE"));
	    EditText msisdn = (EditText) findViewById(R.id.msisdn_edit);
	    msisdn.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
		    MSISDN_MAX_LENGTH) });

	    EditText mailbox = (EditText) findViewById(R.id.mailbox_number_edit);

	    EditText pin = (EditText) findViewById(R.id.pin_edit);
	    pin.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PIN_MAX_LENGTH) });
	    Button login = (Button) findViewById(R.id.login_button);
	    // The button is checked once up front so its initial state matches any text already in the
	    // fields; each field then gets its own watcher over the same four views.
	    new LoginParametersWatcher(login, msisdn, mailbox, pin)
		    .checkLoginParameter();
	    msisdn.addTextChangedListener(new LoginParametersWatcher(login,
		    msisdn, mailbox, pin));
	    mailbox.addTextChangedListener(new LoginParametersWatcher(login,
		    msisdn, mailbox, pin));
	    pin.addTextChangedListener(new LoginParametersWatcher(login, msisdn,
		    mailbox, pin));
	    login.setOnClickListener(new LoginClickListener(msisdn, mailbox, pin));

	    // The PIN gets a numeric keyboard, and its characters are masked as they are typed.
	    pin.setInputType(InputType.TYPE_CLASS_NUMBER);
	    pin.setTransformationMethod(PasswordTransformationMethod
		    .getInstance());
	}

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	savedInstanceState.putBoolean("isDialogShown", isWaitDialogShown);
	savedInstanceState.putBoolean("registered", registered);
	savedInstanceState.putBoolean("loginForced", loginForced);
	// The pending timeout is dropped here; after recreation, onRestoreInstanceState re-shows the
	// dialog, which posts a fresh full-length timeout.
	handler.removeCallbacks(timeoutRunnable);
	super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	isWaitDialogShown = savedInstanceState.getBoolean("isDialogShown",
		false);
	// Showing the dialog again restarts the timeout from its full length.
	if (isWaitDialogShown) {
	    showWaitDialog();
	}
	registered = savedInstanceState.getBoolean("registered", false);
	loginForced = savedInstanceState.getBoolean("loginForced", false);
    }

    private boolean isWaitDialogShown = false;
    private final Handler handler = new Handler();

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
	super.onDestroy();
	if (registered) {
	    unregisterReceiver(statusReceiver);
	}
    }

    private final Runnable timeoutRunnable = new Runnable() {

	@Override
	public void run() {
	    dismissWaitDialog(RESULT_TIMEOUT);
	}
    };
	private final AccountStateReceiver statusReceiver = new AccountStateReceiver();

    private void showWaitDialog() {
	isWaitDialogShown = true;
	WaitForStatusDialog waitDialog = new WaitForStatusDialog();
	Bundle args = new Bundle();
	// The dialog gets the same timeout value in minutes. Example: a resource value of 2 posts the
	// timeout after 2 × 60 × 1000 = 120000 ms.
	args.putInt("timeout", getResources()
		.getInteger(R.integer.prirotor_status_request_timeout));
	waitDialog.setArguments(args);
	waitDialog.show(getSupportFragmentManager(), WAIT_DIALOG);
	handler.postDelayed(
		timeoutRunnable,
		getResources().getInteger(
			R.integer.prirotor_status_request_timeout)
			* SECONDS_PER_MINUTE * MILLISECONDS_PER_SECOND);

    }

    private void dismissWaitDialog(int result) {
	isWaitDialogShown = false;
	handler.removeCallbacks(timeoutRunnable);
	DialogFragment statusDialog = (DialogFragment) getSupportFragmentManager()
		.findFragmentByTag(WAIT_DIALOG);
	// If the wait dialog is not found, nothing more happens: no error dialog is shown and no other
	// screen is opened.
	if (statusDialog != null) {
	    // The removal is committed even if the state was already saved, as when the answer arrives
	    // while the screen is in the background.
	    getSupportFragmentManager().beginTransaction().remove(statusDialog).commitAllowingStateLoss();
	    if (result == RESULT_CONNECTION_FAILURE) {
		showErrorDialog(R.string.login_error_title_connection,
			R.string.login_error_message_connection);
	    } else if (result == RESULT_AUTHENTICATION_FAILURE) {
		showErrorDialog(R.string.login_error_title_authentication,
			R.string.login_error_message_authentication);
	    } else if (result == RESULT_INAVLID_MSISDN) {
		showErrorDialog(R.string.login_error_title_msisdn,
			R.string.login_error_message_msisdn);
	    } else if (result == RESULT_TIMEOUT) {
		showErrorDialog(R.string.login_error_title_timeout,
			R.string.login_error_message_timeout);
	    } else if (result == RESULT_DEFAULT_PIN) {
		showErrorDialog(R.string.login_error_title_default_pin,
			R.string.login_error_message_default_pin);
	    } else if (result == RESULT_OK) {
		Intent messageList = new Intent(getApplicationContext(),
			MessagesListActivity.class);
		startActivity(messageList);
		finish();
	    }
	}
    }

    private void showErrorDialog(int titleId, int messageId) {
	LoginErrorDialog errorDialog = new LoginErrorDialog();
	Bundle args = new Bundle();
	args.putInt("msg", messageId);
	args.putInt("title", titleId);
	errorDialog.setArguments(args);
	// the answer may come while the screen is stopped and its state saved
	getSupportFragmentManager().beginTransaction().add(errorDialog, ERROR_DIALOG).commitAllowingStateLoss();
    }

    private void updateCredentials(String msisdn, String mailbox, String pin) {
	// The three credential fields are written in one bulk update on the instance created for this
	// activity.
	ServerState serverState = ServerState.createInstance(this);
	serverState.beginBulkUpdate();
	serverState.getPrirotorCredentials().setMsisdn(
		cleanupMSISDN(msisdn));
	serverState.getPrirotorCredentials().setMailbox(mailbox);
	serverState.getPrirotorCredentials().setPin(pin);
	serverState.endBulkUpdate();
    }
    
    private String cleanupMSISDN (String msisdn) {
	String code = getResources().getString(R.string.login_msisdn_area_code);
	// Example: an area code '+1' and input '555 12' give '+1555 12', which is stripped to
	// '+155512' and then becomes '00155512'.
	return PhoneNumberUtils.stripSeparators(code.concat(msisdn)).replace("+", "00");
    }

    private PrirotorConnector createPrirotorConnector(String msisdn, String mailbox,
	    String pin) {
	// The server base URI is read from resources for each request.
	URI baseUri = URI.create(getApplicationContext().getResources()
		.getString(R.string.prirotor_server_uri));
	PrirotorConnector connector = new PrirotorConnectorImpl(baseUri, this);
	connector.setMSISDN(msisdn);
	connector.setMailbox(mailbox);
	connector.setPin(pin);
	return connector;
    }

    private void executeStatusRequest(PrirotorConnector connector)
	    throws PrirotorConnectorException {
	Status status = connector.requestStatus();
	// Any status other than these three returns normally, which doInBackground reports as SC_OK.
	if (status.getStatus() == PrirotorConnectorImpl.RC_STATUS_NOT_RECOGNIZED) {
	    throw new PrirotorConnectorException(
		    "Status request with invalid Mailbox or PIN",
		    RESULT_AUTHENTICATION_FAILURE);
	} else if (status.getStatus() == PrirotorConnectorImpl.RC_STATUS_INVALID_MSISDN) {
	    throw new PrirotorConnectorException(
		    "Status request with invalid MSISDN", RESULT_INAVLID_MSISDN);
	} else if (status.getStatus() == PrirotorConnectorImpl.RC_STATUS_DEFAULT_PIN) {
	    throw new PrirotorConnectorException(
		    "Status request ok, but PIN not changed from default",
		    RESULT_DEFAULT_PIN);
	}
    }

    private void handleStatusRequestException(int resultCode) {
	// SC_UNAUTHORIZED is treated like a wrong mailbox or PIN, and every code not matched here,
	// such as 500, shows the connection error.
	if (HttpStatus.SC_UNAUTHORIZED == resultCode
		|| RESULT_AUTHENTICATION_FAILURE == resultCode) {
	    dismissWaitDialog(RESULT_AUTHENTICATION_FAILURE);
	} else if (RESULT_INAVLID_MSISDN == resultCode) {
	    dismissWaitDialog(RESULT_INAVLID_MSISDN);
	} else if (RESULT_DEFAULT_PIN == resultCode) {
	    dismissWaitDialog(RESULT_DEFAULT_PIN);
	} else {
	    dismissWaitDialog(RESULT_CONNECTION_FAILURE);
	}
    }

}
