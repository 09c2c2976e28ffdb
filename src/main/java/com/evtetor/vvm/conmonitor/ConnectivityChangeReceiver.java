package com.evtetor.vvm.conmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evtetor.vvm.SynchronizationManager;
import com.evtetor.vvm.VoicemailApplicationContext;

import nl.prirotor.vvm.R;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A broadcast without this extra counts as connected. With no connectivity, nothing below
		// runs.
		final boolean noConnectivity = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		if (!noConnectivity) {
			final ConnectivityManager conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// if we don't have wifi access, but we've just got connected,
			// then let's process request immediately
			final NetworkInfo wifiNetwork = conMan
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			final NetworkInfo mobileNetwork = conMan
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Pending requests are processed at once only when WiFi is not connected and mobile is
			// not a failover connection. A network type the device lacks has no info.
			if ((wifiNetwork == null || !wifiNetwork.isConnected())
					&& (mobileNetwork == null || !mobileNetwork.isFailover())) {
				final SynchronizationManager syncManager = (SynchronizationManager) ((VoicemailApplicationContext) context
						.getApplicationContext())
						.getApplicationService("synchronization_manager");
				syncManager.processPendingRequestsImmediately();
			}
			
			// Uses the same HIPRI network type resource that ConnectionMonitor waits on. A device
			// without that network type has no info for it.
			final NetworkInfo hipriNetwork = conMan
					.getNetworkInfo(
							context.getResources().getInteger(
									R.integer.connectivityManager_hipri));
			
			if (hipriNetwork != null && hipriNetwork.getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
				// Inform the connectionMonitor since it might be waiting
				final ConnectionMonitor connMonitor = (ConnectionMonitor) ((VoicemailApplicationContext) context
						.getApplicationContext())
						.getApplicationService("connection_monitor");
				// notifyAll needs this object's lock. It wakes addGsmRouteIfNecessary only when
				// that waiter runs on this same ConnectionMonitor instance.
				synchronized (connMonitor) {
					connMonitor.notifyAll();
				}
			}
		}
	}
}
