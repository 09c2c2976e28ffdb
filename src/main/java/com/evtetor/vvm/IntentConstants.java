/*
 * Shared intent action names and extra keys, kept as compile-time constants so that senders and
 * receivers use the same strings; the private constructor blocks instantiation. Action names carry
 * the package prefix, while extra keys are plain names read from the intents that carry them.
 */
package com.evtetor.vvm;

public final class IntentConstants {

	public static final String ACTION_VIEW_MESSAGE_LIST = "com.evtetor.vvm.intent.action.VIEW_MESSAGE_LIST";
	public static final String ACTION_NEW_MESSAGE_WHILE_ROAMING = "com.evtetor.vvm.intent.action.NEW_MESSAGE_WHILE_ROAMING";
	public static final String ACTION_VIEW_PLAYBACK = "com.evtetor.vvm.intent.action.VIEW_PLAYBACK";
	public static final String ACTION_CONNECTION_STATUS = "com.evtetor.vvm.intent.action.CONNECTION_STATUS";
	public static final String ACTION_CLEAR_ROAMING_STATUS = "com.evtetor.vvm.intent.action.CLEAR_ROAMING_STATUS";

	public static final String EXTRA_PLAYBACK_AUTOSTART = "extra_playback_autostart";
	public static final String EXTRA_CONNECTION_PROBLEM_TYPE = "extra_connection_problem_type";
	public static final String EXTRA_ROAMING_SETTINGS = "extra_roaming_settings";

	private IntentConstants() {
		// don't instantiate me
	}
}
