package com.evtetor.vvm.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.evtetor.vvm.ServerState;
import com.evtetor.vvm.SynchronizationManager;
import com.evtetor.vvm.VoicemailApplicationContext;
import com.evtetor.vvm.conmonitor.ConnectionMonitor;

import nl.prirotor.vvm.R;

/**
 * Handles the user's wishes to connect to the server while roaming. If the roaming is
 * granted, pending synchronization requests are processed immediately.
 */
public class AllowRoamingActivity extends AbstractVvmFragmentActivity {

    /** The user allowed roaming at the current network. */
    public static final int ROAMING_ACTION_USER_ALLOWED = 0;

    /** The user disallowed roaming at the current network. */
    public static final int ROAMING_ACTION_USER_DISALLOWED = 1;

    /** The user opts to access the voice mail box instead. */
    public static final int ROAMING_ACTION_CALL = 2;

    /** The user opts to access the setting screen. */
    public static final int ROAMING_ACTION_SETTINGS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VoicemailApplicationContext app = (VoicemailApplicationContext) getApplication();
        ConnectionMonitor conMon = (ConnectionMonitor) app
                .getApplicationService("connection_monitor");

        // The decision arrives in EXTRA_ERROR_DETAIL. A missing extra gives -1, which falls to
        // default and just closes the activity.
        int userDecision = getIntent()
                .getIntExtra("EXTRA_ERROR_DETAIL", -1);

        switch (userDecision) {

        case ROAMING_ACTION_USER_ALLOWED:
            // Roaming is allowed before pending requests are processed, so those requests may
            // connect right away.
            conMon.userAllowedRoaming();
            SynchronizationManager syncManager = (SynchronizationManager) app
                    .getApplicationService("synchronization_manager");
            syncManager.processPendingRequestsImmediately();
            Toast.makeText(this, getString(R.string.allow_roaming_message), Toast.LENGTH_LONG).show();
            finish();
            break;

        case ROAMING_ACTION_USER_DISALLOWED:
            conMon.userDisallowedRoaming();
            // Broadcast so views showing the connection status pick up the disallowed state.
            sendBroadcast(new Intent("com.evtetor.vvm.intent.action.CONNECTION_STATUS"));
            Toast.makeText(this, getString(R.string.disallow_roaming_message), Toast.LENGTH_LONG).show();
            finish();
            break;

        case ROAMING_ACTION_SETTINGS:
            // open the settings screen:
            Intent settingsIntent = new Intent(getApplication(), SettingsActivity.class);
            // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(settingsIntent);
            finish();
            break;

        // Unlike the other cases, this one does not call finish().
        case ROAMING_ACTION_CALL:
            // ensure the UI is updated by another broadcast intent:
            sendBroadcast(new Intent("com.evtetor.vvm.intent.action.CONNECTION_STATUS"));
            // opens and dials the subscriber's mail box number:
            Uri tel = Uri.fromParts("tel", ServerState.getInstance()
                    .getPrirotorCredentials().getMailbox(), null);
            // ACTION_CALL dials at once without a dialer confirmation and needs the CALL_PHONE
            // permission.
            Intent call = new Intent(Intent.ACTION_CALL, tel);
            startActivity(call);
            break;
        default:
            finish();
            break;
        }

    }

}
