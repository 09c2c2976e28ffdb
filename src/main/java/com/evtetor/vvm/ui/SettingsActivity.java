/*
 * Builds the settings screen from R.xml.preferences and trims it to fit the current account state,
 * the network and resource flags. onCreate and onNewIntent both call initPreferences, which clears
 * and re-inflates the screen. Each setup method then either removes its entry or attaches a
 * listener to it. Sound, message-deletion and autoplay choices are written into the private
 * "user_settings_prefs" file, while a roaming choice is broadcast as CONNECTION_STATUS for
 * UserNotificationPublisher to handle. The greeting and PIN entries start their own activities,
 * and both depend on conMon, which must be set before the first build.
 */
package com.evtetor.vvm.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.actionbarsherlock.view.MenuItem;
import com.evtetor.vvm.AccountStateManager;
import com.evtetor.vvm.SharedPrefsUtil;
import com.evtetor.vvm.VoiceMailApplication;
import com.evtetor.vvm.VoicemailApplicationContext;
import com.evtetor.vvm.conmonitor.ConnectionMonitor;
import com.evtetor.vvm.ui.prirotor.PrirotorGreetingActivity;

import nl.prirotor.vvm.R;

/**
 * UI in which the user may configure different settings for the app.
 * 
 */
public class SettingsActivity extends AbstractVvmPreferenceActivity {
	

	/**
	 * Looked up again on each build of the screen; setupGreetingPref either removes it or wires
	 * its click, so it must be assigned before that call.
	 */
	private Preference greetingPref;
	/**
	 * cancelProgressDialog does nothing while this is null.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Fetched in onCreate before the first initPreferences call; setupGreetingPref and
	 * setupPinPref ask it whether a suitable network is connected.
	 */
	private ConnectionMonitor conMon;
	
	/**
	 * Each key must exist in R.xml.preferences, because the setup methods use the findPreference
	 * result without a null check.
	 */
	private static final String PIN_KEY = "pin_preferencescreen";
	private static final String ROAMING_KEY = "roaming_preferencescreen";
	private static final String SOUND_KEY = "sound_preferencescreen";
	private static final String GREETING_KEY = "greeting_preferencescreen";
	private static final String MESSAGE_DELETION_KEY = "message_deletion_preferencescreen";
	private static final String AUTOPLAY_KEY = "message_autoplay_preferencescreen";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Must come before initPreferences: the greeting and PIN setup call conMon and would fail
		// on a null field.
		conMon = (ConnectionMonitor) ((VoicemailApplicationContext) getApplicationContext())
				.getApplicationService("connection_monitor");
		
		initPreferences(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Rebuilds the screen so that an activity reused through a new intent shows the entries
		// for the account state at that moment, not the state at creation.
		initPreferences(intent);
	}

	private void initPreferences(Intent intent) {
		// A new intent builds the screen again, so the entries of the last build go first.
		if (getPreferenceScreen() != null) {
			getPreferenceScreen().removeAll();
		}
		// Without the removeAll above, this call would add a second copy of every entry to the
		// existing screen.
		addPreferencesFromResource(R.xml.preferences);
		// Transparent cache color hint for the list background
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		greetingPref = getPreferenceScreen().findPreference(GREETING_KEY);
		
		AccountStateManager accountState = (AccountStateManager) ((VoicemailApplicationContext) getApplicationContext())
				.getApplicationService("account_state_manager");

		int state = accountState.getState();
		// greeting and PIN change are only offered in account states NEW and READY
		boolean isProvisioning = state == AccountStateManager.NEW
				|| state == AccountStateManager.READY;
		
		// Example: state READY with no suitable network removes both the greeting and PIN entries,
		// since each setup also requires conMon.isSuitableNetworkConnected().
		setupGreetingPref(isProvisioning);
		setupPinPref(isProvisioning);
		
		updateComponents();
		
		// The sound entry is hidden in PROVISIONED, the state that also triggers the "provisioned"
		// notification in UserNotificationPublisher.
		setupSoundPref(state == AccountStateManager.PROVISIONED);
		// Roaming is hidden in PROVISIONED as well; in any other state, setupRoamingPref still
		// checks two resource flags.
		setupRoamingPref(state == AccountStateManager.PROVISIONED);

		setupMessageDeletionPref();
		setupAutoplayPref();
	}

	private void setupSoundPref(boolean isStateProvisioned) {
		Preference soundPreference = getPreferenceScreen().findPreference(SOUND_KEY);

		// Removed when the account is PROVISIONED or when the resource flag turns the sound option
		// off; otherwise every change is mirrored into user_settings_prefs.
		if (isStateProvisioned || !getResources().getBoolean(R.bool.settings_notification_sound_enabled)) {
			getPreferenceScreen().removePreference(soundPreference);
		} else {
			
			soundPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					SharedPreferences settings = getSharedPreferences("user_settings_prefs",
							MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// The cast assumes the entry reports its value as a String; returning true
					// also lets the preference keep the new value in its own storage.
					editor.putString("user_settings_sound_notification", (String) newValue);
					SharedPrefsUtil.apply(editor);
					
					return true;
				}
			});
		}
	}
	
	private void setupMessageDeletionPref()
	{
		Preference deletePreference = getPreferenceScreen().findPreference(MESSAGE_DELETION_KEY);
		
		deletePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences settings = getSharedPreferences("user_settings_prefs",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Stored under delete_preference, in the same private file that the sound and
				// autoplay settings use.
				editor.putString("delete_preference", (String) newValue);
				SharedPrefsUtil.apply(editor);
				
				return true;
			}
		});
	}
	
	private void setupAutoplayPref()
	{
		CheckBoxPreference autoplayPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(AUTOPLAY_KEY);
		
		// A missing key defaults to true, so autoplay shows as checked until the user turns it
		// off.
		autoplayPreference.setChecked(getSharedPreferences("user_settings_prefs", MODE_PRIVATE).getBoolean("user_settings_autoplay", true));
		
		autoplayPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences settings = getSharedPreferences("user_settings_prefs",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The checkbox toggles itself before this listener runs, so isChecked() gives the
				// new value; returning false lets the default click handling go on.
				editor.putBoolean("user_settings_autoplay", autoplayPreference.isChecked());
				SharedPrefsUtil.apply(editor);
				
				return false;
			}
		});
	}
	
	private void setupRoamingPref(boolean isStateProvisioned) {
		Preference roamingPreference = getPreferenceScreen().findPreference(ROAMING_KEY);

		// Example: with roamingBlocked true the entry is removed even outside PROVISIONED; it
		// stays only when roaming is not blocked and settings_roaming_enabled is true.
		if (isStateProvisioned) {
			getPreferenceScreen().removePreference(roamingPreference);
		} else if (!getResources().getBoolean(R.bool.roamingBlocked)
				&& getResources().getBoolean(R.bool.settings_roaming_enabled)) {
			roamingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// UserNotificationPublisher compares this value with the
					// settings_roaming_value_* strings to choose which roaming notice to post.
					sendBroadcast(new Intent("com.evtetor.vvm.intent.action.CONNECTION_STATUS").putExtra(
							"extra_roaming_settings", (String) newValue));
					return true;
				}
			});
		} else {
			getPreferenceScreen().removePreference(roamingPreference);
		}
	}

	private void setupPinPref(boolean isStateProvisioning) {
		Preference pinPreference = getPreferenceScreen().findPreference(PIN_KEY);

		if (isStateProvisioning && conMon.isSuitableNetworkConnected()) {
			pinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference arg0) {
					final Intent intent = new Intent(SettingsActivity.this, 
							ChangeTuiPin.class);
					
					// Sent to ChangeTuiPin as an extra; returning false below leaves the
					// preference's default click handling in place after the activity starts.
					intent.putExtra("hideButtons", true);
					
					startActivity(intent);
					
					
					return false;
				}
			});
		} else {
			getPreferenceScreen().removePreference(pinPreference);
		}
	}

	private void setupGreetingPref(boolean isStateProvisioning) {
		// Uses the field found in initPreferences, so it has to run after
		// findPreference(GREETING_KEY).
		if (isStateProvisioning && conMon.isSuitableNetworkConnected()) {
			greetingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SettingsActivity.this,
							PrirotorGreetingActivity.class);
					startActivity(intent);
					return false;
				}
			});
		} else {
			getPreferenceScreen().removePreference(greetingPref);
		}
	}

	public void updateComponents() {
		
	}

	public void cancelProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		// Called before super.onDestroy so that a dialog still showing is cancelled while the
		// activity's window still exists.
		cancelProgressDialog();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Only the home/up item is handled, and it closes this screen; any other item returns
		// false and is not passed to super.
		if (item.getItemId() == VoiceMailApplication.getStaticAndroidHomeId(this)) {
			finish();
			handled = true;
		}
		return handled;
	}
}
