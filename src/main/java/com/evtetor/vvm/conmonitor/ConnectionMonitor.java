/*
 * Decides which network types the app may use and, when none works, why, by combining resource
 * flags, a stored roaming mode, per-session roaming answers kept in shared preferences, and live
 * connectivity and telephony state. getAvailableConnectionOptions orders the allowed and available
 * types by the WiFi preference, getPreferredConnectedNetworks keeps the connected ones in that
 * order, and isSuitableNetworkConnected builds on them. addGsmRouteIfNecessary can block on this
 * object's monitor for up to a minute, and ConnectivityChangeReceiver ends that wait early by
 * calling notifyAll on the same instance once the HIPRI network connects.
 */
package com.evtetor.vvm.conmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evtetor.vvm.SharedPrefsUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

import nl.prirotor.vvm.R;

public class ConnectionMonitor {

	private static final String TAG = "vvm.conmonitor";
	/**
	 * Milliseconds; caps how long addGsmRouteIfNecessary waits for the HIPRI network.
	 */
	private static final int ONE_MINUTE = 60000;
	/**
	 * Returned when none of the checks in getConnectionProblemType matches.
	 */
	public static final int PROBLEM_TYPE_UNKNOWN = -1;
	public static final int PROBLEM_TYPE_WIFI_CONNECTED = 1;
	public static final int PROBLEM_TYPE_NO_CONNECTIVITY = 2;
	public static final int PROBLEM_TYPE_ROAMING_NOT_ALLOWED = 3;
	public static final int PROBLEM_TYPE_ROAMING_BLOCKED = 4;

	private final Context ctx;
	private final SharedPreferences preferences;
	private final Resources res;
	/**
	 * Not final because getConnectivityMananger fetches it again if the system returned null here.
	 */
	private ConnectivityManager conMan;
	private final TelephonyManager telMan;

	public ConnectionMonitor(final Context ctx) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.ctx = ctx;
		this.res = ctx.getResources();
		this.conMan = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.telMan = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The two WiFi checks test opposite values of the preference, so WiFi goes first when
	 * preferred and last otherwise. Example: preference false, with both types allowed and
	 * available, gives [TYPE_MOBILE, TYPE_WIFI].
	 */
	public int[] getAvailableConnectionOptions() {
		final ArrayList<Integer> options = new ArrayList<Integer>();
		if (isWifiPrefered() && isWifiAllowed() && isWifiAvailable()) {
			options.add(ConnectivityManager.TYPE_WIFI);
		}

		if (isMobileAllowed() && isMobileNetworkAvailable()) {
			options.add(ConnectivityManager.TYPE_MOBILE);
		}

		if (!isWifiPrefered() && isWifiAllowed() && isWifiAvailable()) {
			options.add(ConnectivityManager.TYPE_WIFI);
		}

		return toIntArray(options);
	}

	/***
	 * Returns the available connection options that are currently connected,
	 * in order of preference.
	 */
	public int[] getPreferredConnectedNetworks() {
		// Filtering keeps the preference order of the available options.
		final int[] available = getAvailableConnectionOptions();

		final ArrayList<Integer> result = new ArrayList<Integer>();
		int network;
		for (int i = 0; i < available.length; i++) {
			network = available[i];
			if (isNetworkConnected(network)) {
				result.add(network);
			}
		}
		return toIntArray(result);
	}

	public boolean isSuitableNetworkConnected() {
		// The connection is tested again here, so the result is false if every listed network
		// dropped since the list was built.
		int[] networks = getPreferredConnectedNetworks();
		for (int network : networks) {
			if (isNetworkConnected(network)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines why no suitable connection is available.
	 * 
	 * @return one of the PROBLEM_TYPE constants
	 */
	public int getConnectionProblemType() {
		// Later checks overwrite earlier ones, so the last match wins: roaming blocked beats
		// roaming not allowed, which beats no connectivity, which beats WiFi connected. Example:
		// no connection while roaming with roamingBlocked set returns
		// PROBLEM_TYPE_ROAMING_BLOCKED.
		int res = PROBLEM_TYPE_UNKNOWN;

		// wifi is connected, but it is not allowed
		if (!isWifiAllowed() && isNetworkConnected(ConnectivityManager.TYPE_WIFI)) {
			// WiFi being connected is only reported as the problem where GSM routing is
			// unavailable, below SDK 8.
			if (!isGsmRoutingSupported()) {
				res = PROBLEM_TYPE_WIFI_CONNECTED;
			}
		}

		// neither wifi nor mobile is connected
		if (!isNetworkConnected(ConnectivityManager.TYPE_WIFI)
				&& !isNetworkConnected(ConnectivityManager.TYPE_MOBILE)) {
			res = PROBLEM_TYPE_NO_CONNECTIVITY;
		}

		if (isRoaming()) {
			// && binds tighter than ||, so this means the user was asked and refused, or the
			// roaming mode is the call value.
			if (!isUserAllowedRoaming() && isAlreadyAskedForRoaming()
					|| isRoamingDisabled()) {
				res = PROBLEM_TYPE_ROAMING_NOT_ALLOWED;
			}
		}
		
		if (isRoaming()) {
			if (isRoamingBlocked()) {
				res = PROBLEM_TYPE_ROAMING_BLOCKED;
			}
		}

		return res;
	}

	private boolean isWifiPrefered() {
		return res.getBoolean(R.bool.preferWiFiConnection);
	}

	/**
	 * When not roaming this always returns true. When roaming, mobile is allowed only in ask mode
	 * with the session flag set, or in system mode with DATA_ROAMING equal to 1; any other mode
	 * gives false.
	 */
	public boolean isMobileAllowed() {
		boolean isAllowed = true;
		if (isRoaming()) {
			final String roamingMode = preferences.getString(
					"roaming_preferencescreen",
					res
							.getString(R.string.settings_roaming_default_value));

			isAllowed = false;
			if (res.getString(R.string.settings_roaming_value_ask).equals(
					roamingMode)
					&& isUserAllowedRoaming()) {
				isAllowed = true;
			} else if (res.getString(R.string.settings_roaming_value_system)
					.equals(roamingMode)
					&& getRoamingSystemSetting() == 1) {
				isAllowed = true;
			}
		}
		return isAllowed;
	}

	/**
	 * Returns -1 when the setting is missing, which isMobileAllowed treats as roaming not allowed.
	 */
	public int getRoamingSystemSetting() {
		int i;
		try {
			i = Settings.Secure.getInt(ctx.getContentResolver(),
					Settings.Secure.DATA_ROAMING);
		} catch (Settings.SettingNotFoundException e) {
			Log.e(TAG, "Could not retrieve data roaming settings", e);
			i = -1;
		}
		return i;
	}

	public boolean isRoamingDisabled() {
		final String roamingMode = preferences.getString(
				"roaming_preferencescreen", res
						.getString(R.string.settings_roaming_default_value));
		return res.getString(R.string.settings_roaming_value_call).equals(
				roamingMode);
	}
	
	public boolean isRoamingCurrentlyDisabled() {
		// Same condition as the roaming-not-allowed branch of getConnectionProblemType.
		return isRoaming() && (!isUserAllowedRoaming() && isAlreadyAskedForRoaming()
				|| isRoamingDisabled());
	}	

	public boolean isAskUserForRoaming() {
		final String roamingMode = preferences.getString(
				"roaming_preferencescreen", res
						.getString(R.string.settings_roaming_default_value));
		return res.getString(R.string.settings_roaming_value_ask).equals(
				roamingMode);
	}

	public boolean isUserAllowedRoaming() {
		return preferences.getBoolean(
				"roamingAllowedForSession",
				false);
	}

	public boolean isAlreadyAskedForRoaming() {
		return preferences.getBoolean(
				"roamingAllowedForSessionAlreadyAsked",
				false);
	}

	/**
	 * Sets both flags, so isUserAllowedRoaming and isAlreadyAskedForRoaming become true together;
	 * the two methods below write the other pairs of values.
	 */
	public void userAllowedRoaming() {
		final SharedPreferences.Editor prefEdit = preferences.edit();
		prefEdit.putBoolean(
				"roamingAllowedForSession",
				true);
		prefEdit
				.putBoolean(
						"roamingAllowedForSessionAlreadyAsked",
						true);
		SharedPrefsUtil.apply(prefEdit);
	}

	public void userDisallowedRoaming() {
		final SharedPreferences.Editor prefEdit = preferences.edit();
		prefEdit.putBoolean(
				"roamingAllowedForSession",
				false);
		prefEdit
				.putBoolean(
						"roamingAllowedForSessionAlreadyAsked",
						true);
		SharedPrefsUtil.apply(prefEdit);
	}

	/**
	 * Clears both flags, so a later roaming session counts as not yet asked.
	 */
	public void userIsNotRoaming() {
		final SharedPreferences.Editor prefEdit = preferences.edit();
		prefEdit.putBoolean(
				"roamingAllowedForSession",
				false);
		prefEdit
				.putBoolean(
						"roamingAllowedForSessionAlreadyAsked",
						false);
		SharedPrefsUtil.apply(prefEdit);
	}
	
	private boolean isRoamingBlocked() {
		return res.getBoolean(R.bool.roamingBlocked);
	}

	private boolean isWifiAllowed() {
		return res.getBoolean(R.bool.allowWiFiConnection);
	}

	public boolean isRoaming() {
		return telMan.isNetworkRoaming();
	}

	/**
	 * Returns false when the manager is null or the device reports no info for this network type.
	 */
	protected boolean isNetworkAvailabe(final int networkType) {
		boolean isNetworkAvailable = false;
		final ConnectivityManager manager = getConnectivityMananger();
		if (manager != null) {
			final NetworkInfo info = manager.getNetworkInfo(networkType);
			if (info != null) {
				isNetworkAvailable = info.isAvailable();
			}
		}
		return isNetworkAvailable;
	}

	protected boolean isMobileNetworkAvailable() {
		return isNetworkAvailabe(ConnectivityManager.TYPE_MOBILE);
	}

	protected boolean isWifiAvailable() {
		return isNetworkAvailabe(ConnectivityManager.TYPE_WIFI);
	}

	protected boolean isNetworkConnected(final int type) {
		boolean isNetworkConnected = false;
		final ConnectivityManager manager = getConnectivityMananger();
		if (manager != null) {
			final NetworkInfo info = manager.getNetworkInfo(type);
			if (info != null) {
				isNetworkConnected = info.isConnected();
			}
		}
		return isNetworkConnected;
	}

	private ConnectivityManager getConnectivityMananger() {
		if (conMan == null) {
			conMan = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return conMan;
	}

	private static int[] toIntArray(final Collection<Integer> c) {
		final int[] array = new int[c.size()];
		int offset = 0;
		for (final Integer integer : c) {
			array[offset++] = integer;
		}
		return array;
	}

	/**
	 * Acts only when routing is supported, WiFi is not preferred and both WiFi and mobile are
	 * available; it asks for the HIPRI mobile feature, waits for it to connect, then routes the
	 * server's address over it.
	 */
	public void addGsmRouteIfNecessary(final String server) {
		// check if we need to add GSM route
		if (isGsmRoutingSupported() && !isWifiPrefered() && isWifiAvailable()
				&& isMobileNetworkAvailable()) {
			final ConnectivityManager conMan = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			conMan
					.startUsingNetworkFeature(
							ConnectivityManager.TYPE_MOBILE, "enableHIPRI");

			// wait() needs this object's monitor; it ends on notifyAll from
			// ConnectivityChangeReceiver, after one minute, or on interrupt, and the route request
			// below runs in every case.
			synchronized (this) {
				// A device without the HIPRI network type has no info for it, and nothing to wait for.
				final NetworkInfo hipriNetwork = conMan.getNetworkInfo(
						ctx.getResources().getInteger(
								R.integer.connectivityManager_hipri));
				// Waits only while HIPRI exists and is not yet connected.
				if (hipriNetwork != null && hipriNetwork.getState().compareTo(NetworkInfo.State.CONNECTED) != 0) {
					try {
						wait(ONE_MINUTE);
					} catch (final InterruptedException ix) {
						/* no problem */
					}
				}
			}

			// lookupHost returns -1 for an unknown host, and that value is passed on as the
			// address.
			if (conMan.requestRouteToHost(ctx.getResources().getInteger(
					R.integer.connectivityManager_hipri), lookupHost(server))) {
				Log.v(TAG, "Successful requested GSM route to host");
			} else {
				Log.v(TAG, "Failed to request GSM route to host");
			}
		}
	}

	/**
	 * Returns the local 32-bit representation of the remote host or -1 in case
	 * the host is unknown
	 * 
	 * @param hostname
	 *            The hostname to look up
	 */
	private static int lookupHost(final String hostname) {
		final InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		final byte[] addrBytes = inetAddress.getAddress();
		final int higherAddr = ((addrBytes[1] & 0x000000FF) << 8)
				| (addrBytes[0] & 0x000000FF);
		final int lowerAddr = ((addrBytes[3] & 0x000000FF) << 24)
				| ((addrBytes[2] & 0x000000FF) << 16);
		return lowerAddr | higherAddr;
	}

	/**
	 * Checks whether we are running on SDK version 8 or higher, where GSM
	 * routes can be opened programmatically.
	 * 
	 * @return True if the connectivity manager supports routing, false if not
	 */
	private static boolean isGsmRoutingSupported() {
		// Build.VERSION.SDK is a string and is parsed to compare it with FROYO, which is 8.
		final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		return sdkVersion >= Build.VERSION_CODES.FROYO;
	}
}
