/*
 * Wraps the TelephonyManager subscriber ID lookup in a static helper; the private constructor
 * blocks instantiation.
 */
package com.evtetor.vvm.util;

import android.telephony.TelephonyManager;

/**
 * Util for handling the telephony manager.
 */
public final class TelephonyHelper {

	private TelephonyHelper() {
		
	}
	
	public static String getSubscriberIdentifier(TelephonyManager telephonyManager) {
		return telephonyManager.getSubscriberId();
	}

}
