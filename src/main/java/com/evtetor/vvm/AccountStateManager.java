/*
 * Tracks the voicemail account state and the last status-SMS result code, keeps both with the
 * subscriber id in the default shared preferences, and publishes state changes as one sticky
 * ACCOUNT_STATE broadcast carrying the new state, old state, result code and activation URL.
 * onCreate loads the saved values, then waits for a subscriber id and a non-empty SIM operator
 * before calling checkSubscriberIdAndMncMcc. That check either soft-blocks the client through
 * AccessController (operator not matching usable_sims, or subscriber id differing from the stored
 * one) or adopts the subscriber and republishes the stored state. A new result code is sent out
 * only by the next setState call.
 */
package com.evtetor.vvm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.evtetor.vvm.util.TelephonyHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.prirotor.vvm.R;

public class AccountStateManager {

    /**
     * Account states; setState accepts only these six values and throws for any other.
     */
    public static final int UNDEFINED = -2;
    public static final int UNKNOWN = -1;
    public static final int PROVISIONED = 1;
    public static final int NEW = 2;
    public static final int READY = 3;

    public static final int BLOCKED = 9;

    /**
     * Status-SMS result codes; setStatusSMSResultCode accepts only these eight when the code
     * changes.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_SYSTEM_ERROR = 1;
    public static final int RESULT_CODE_SUBSCRIBER_ERROR = 2;
    public static final int RESULT_CODE_MAILBOX_UNKNOWN = 3;
    public static final int RESULT_CODE_VVM_NOT_ACTIVATED = 4;
    public static final int RESULT_CODE_VVM_NOT_PROVISIONED = 5;
    public static final int RESULT_CODE_VVM_CLIENT_UNKNOWN = 6;
    public static final int RESULT_CODE_VVM_NOT_INITIALIZED = 7;

    public static final String ACTION_ACCOUNT_STATE = "com.evtetor.vvm.ACCOUNT_STATE";
    public static final String ACTION_SIM_CHANGED = "com.evtetor.vvm.SIM_CHANGED";
    public static final String ACTION_WRONG_SIM = "com.evtetor.vvm.WRONG_SIM";

    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_OLD_STATE = "old_state";
    public static final String EXTRA_ACTIVATION_URL = "activation_url";

    private static final String TAG = "vvm";
    private static final String KEY_ACCOUNT_STATE = "account_state";
    private static final String KEY_SUBSCRIBER_ID = "account_subscriber";
    private static final String KEY_RESULT_CODE = "result_code";

    /**
     * Stays UNDEFINED until read() loads the saved value in onCreate.
     */
    private int state = UNDEFINED;
    private String subscriberId;
    private String activationURL;
    /**
     * The last sticky intent sent, kept so that it can be removed before the next one and only one
     * stays sticky.
     */
    private Intent sticky;
    private VoicemailApplicationContext app;
    private int resultCode = UNDEFINED;
    /**
     * Set by setStatusSMSResultCode and cleared by the next setState, which is then forced to
     * broadcast even when the state is the same.
     */
    private boolean hasResultCodeChanged;

    private static final int OPERATOR_REQUEST_DELAY = 2000;

    private static int amountOfTimesCheckSubscriberIdAndMncMccCalled = 0;

    /**
     * Must run before any other method, since read, write and the broadcasts all go through app.
     */
    public void onCreate(VoicemailApplicationContext app) {
        this.app = app;
        read();
        final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        final String currentSubscriber = TelephonyHelper.getSubscriberIdentifier(telephony);
        Log.v(TAG, "AccountStateManager.onCreate: currentSubscriber: " + currentSubscriber);
        // With no subscriber id yet, a listener waits for the phone to be in service; otherwise
        // the SIM operator is polled directly.
        if (TextUtils.isEmpty(currentSubscriber)) {
            telephony.listen(new SubsciberListener(telephony), PhoneStateListener.LISTEN_SERVICE_STATE);
        } else {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // The runnable re-posts itself every OPERATOR_REQUEST_DELAY ms (2 s) for as
                    // long as the operator is empty; once it is known, the check runs with
                    // forceBroadcast true, so the stored state is broadcast at startup even when
                    // unchanged.
                    if ("".equals(telephony.getSimOperator())) {
                        handler.postDelayed(this, OPERATOR_REQUEST_DELAY);
                    } else {
                        String simOperator = telephony.getSimOperator();
                        Log.d(TAG, "AccountStateManager.onCreate: Method getSimOperator returned code: " + simOperator);
                        checkSubscriberIdAndMncMcc(currentSubscriber, true, simOperator);
                    }
                }
            }, OPERATOR_REQUEST_DELAY);
        }
    }

    /**
     * Waits for an in-service state with a non-empty subscriber id, then polls the operator as
     * onCreate does but without forcing a broadcast; states that are not in service are only
     * logged.
     */
    class SubsciberListener extends PhoneStateListener {

        TelephonyManager telephony;

        public SubsciberListener(TelephonyManager telephony) {
            super();
            this.telephony = telephony;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            if (serviceState != null && serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                final String subscriberId = TelephonyHelper.getSubscriberIdentifier(telephony);
                if (!TextUtils.isEmpty(subscriberId)) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if ("".equals(telephony.getSimOperator())) {
                                handler.postDelayed(this, OPERATOR_REQUEST_DELAY);
                            } else {
                                String simOperator = telephony.getSimOperator();
                                checkSubscriberIdAndMncMcc(subscriberId, false, simOperator);
                            }
                        }
                    }, OPERATOR_REQUEST_DELAY);
                    // Stops listening as soon as the check is scheduled, so this listener starts
                    // at most one polling loop.
                    telephony.listen(this, PhoneStateListener.LISTEN_NONE);
                }

            } else {
                Log.d(TAG, "AccountStateManager.SubsciberListener.onServiceStateChanged: Not in service. Current state: "
                        + (serviceState == null ? "<null>" : Integer.toString(serviceState.getState())));
            }
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Validation runs only when the code differs, so repeating the current code is always
     * accepted; the code is saved here but goes out with the next setState broadcast.
     */
    public void setStatusSMSResultCode(int resultCode) {
        if (this.resultCode != resultCode) {
            switch (resultCode) {
                case RESULT_CODE_SUCCESS:
                case RESULT_CODE_SUBSCRIBER_ERROR:
                case RESULT_CODE_MAILBOX_UNKNOWN:
                case RESULT_CODE_VVM_NOT_ACTIVATED:
                case RESULT_CODE_VVM_NOT_PROVISIONED:
                case RESULT_CODE_SYSTEM_ERROR:
                case RESULT_CODE_VVM_CLIENT_UNKNOWN:
                case RESULT_CODE_VVM_NOT_INITIALIZED:
                    break;
                default:
                    throw new IllegalArgumentException("Unknown result code: " + resultCode);
            }
        }
        this.resultCode = resultCode;
        hasResultCodeChanged = true;

        Log.d(TAG, "Sending sticky broadcast with result code " + resultCode);
        write();
    }

    public void setActivationURL(String activationURL) {
        this.activationURL = activationURL;
    }

    public void setState(int state) throws IllegalArgumentException {
        // Does nothing when the state is unchanged and no new result code is waiting.
        if (this.state != state || hasResultCodeChanged) { // state changed or
            // additional
            // information
            // available
            hasResultCodeChanged = false;
            switch (state) {
                case UNDEFINED:
                case UNKNOWN:
                case PROVISIONED:
                case NEW:
                case READY:
                case BLOCKED:
                    // For READY to NEW, the old state is reset first, so the broadcast reports
                    // old_state UNDEFINED instead of READY; AccessController then treats this as
                    // an entry into NEW and notifies synchronization.
                    if (this.state == READY && state == NEW) {
                        Log.e(TAG, "Illegal account state transition detected: READY -> NEW");
                        this.state = UNDEFINED;
                    }
                    // Must run before this.state is assigned, because sendBroadcast reads
                    // this.state as the old state.
                    sendBroadcast(state);
                    this.state = state;
                    write();
                    Log.d(TAG, "New account state set: " + this);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown account state: " + state);
            }
        }
    }

    /**
     * Takes the current subscriber id as the stored one, so later checks with this SIM no longer
     * count as a SIM change.
     */
    public void resetSubscriberId() {
        final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        final String currentSubscriber = TelephonyHelper.getSubscriberIdentifier(telephony);
        subscriberId = currentSubscriber;
        write();
    }

    private void sendBroadcast(int state) {
        Log.d(TAG, "Sending sticky broadcast with account state " + state);
        Intent intent = new Intent(ACTION_ACCOUNT_STATE);
        intent.putExtra(EXTRA_STATE, state);
        intent.putExtra(EXTRA_OLD_STATE, this.state);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        if (activationURL != null) {
            intent.putExtra(EXTRA_ACTIVATION_URL, activationURL);
        }
        // Removes the previous sticky intent first, so receivers registering later see only the
        // latest state.
        if (this.sticky != null) {
            app.removeStickyBroadcast(sticky);
        }
        app.sendStickyBroadcast(intent);
        this.sticky = intent;
    }

    private void read() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(app);
        // On first run the defaults give UNDEFINED state and result code and a null subscriber id.
        this.state = prefs.getInt(KEY_ACCOUNT_STATE, UNDEFINED);
        this.subscriberId = prefs.getString(KEY_SUBSCRIBER_ID, null);
        this.resultCode = prefs.getInt(KEY_RESULT_CODE, UNDEFINED);
        Log.d(TAG, "Retrieved account state " + this + " for subscriber "
                + subscriberId);
    }

    private void write() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(app);
        final Editor editor = prefs.edit();
        editor.putInt(KEY_ACCOUNT_STATE, state);
        editor.putString(KEY_SUBSCRIBER_ID, subscriberId);
        editor.putInt(KEY_RESULT_CODE, resultCode);
        SharedPrefsUtil.apply(editor);
    }

    void checkSubscriberIdAndMncMcc(String currentSubscriber, boolean forceBroadcast, String currentSimOperator) {
        // An empty usable_sims resource turns the operator filter off; otherwise matches() needs
        // the whole operator string to fit, e.g. pattern 123(45|67) accepts 12345 but rejects
        // 123456.
        String regExUsableSims = app.getResources().getString(R.string.usable_sims);
        amountOfTimesCheckSubscriberIdAndMncMccCalled++;
        if (TextUtils.isEmpty(regExUsableSims) == false) {
            Pattern filter = Pattern.compile(regExUsableSims);
            Matcher m = filter.matcher(currentSimOperator);

            // Wrong operator: soft-block, broadcast WRONG_SIM and return without storing the
            // subscriber or telling the SIM event listener.
            if (m.matches() == false) {
                ((AccessController) app.getApplicationService("access_controller")).temporarlyBlockClient();
                Intent intent = new Intent(AccountStateManager.ACTION_WRONG_SIM);
                app.sendBroadcast(intent);
                return;
            }
        }
        Log.i(TAG, "Received valid subscriber ID (IMSI): " + currentSubscriber);
        // A null stored id (first run) counts as no change, so the first subscriber seen is
        // adopted; on a mismatch the stored id is kept, so the mismatch stays until
        // resetSubscriberId.
        if (!currentSubscriber.equals(subscriberId) && subscriberId != null) {
            Log.i(TAG,"SIM change detected: former IMSI=" + subscriberId + ", current IMSI=" + currentSubscriber);
            ((AccessController) app.getApplicationService("access_controller")).temporarlyBlockClient();
            ((AccessController) app.getApplicationService("access_controller")).simChanged();

            // The askOnSimChange resource chooses between broadcasting SIM_CHANGED and calling the
            // SIM event listener directly.
            boolean ask = app.getResources().getBoolean(R.bool.askOnSimChange);
            if (ask) {
                Intent intent = new Intent(AccountStateManager.ACTION_SIM_CHANGED);
                app.sendBroadcast(intent);
            } else {
                app.getSimEventListener().onSimChange();
            }
        } else {
            subscriberId = currentSubscriber;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // Compares the saved state with the in-memory one; a difference goes through setState
            // and its broadcast, while an equal state is rebroadcast only when forceBroadcast is
            // set, and either way the adopted subscriber id is written.
            int state = prefs.getInt(KEY_ACCOUNT_STATE,
                    AccountStateManager.UNDEFINED);
            if (state != this.state) {
                setState(state);
            } else {
                if (forceBroadcast) {
                    sendBroadcast(state);
                    write();
                } else {
                    write();
                }
            }
            app.getSimEventListener().onSimAvailable();
        }
    }

    @Override
    public String toString() {
        String s;
        // UNDEFINED and UNKNOWN both fall to the default label.
        switch (state) {
            case PROVISIONED:
                s = "PROVISIONED";
                break;
            case NEW:
                s = "NEW";
                break;
            case READY:
                s = "READY";
                break;
            case BLOCKED:
                s = "BLOCKED";
                break;
            default:
                s = "UNKNWON";
                break;
        }
        return s;
    }
}
