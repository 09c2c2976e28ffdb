/*
 * Decides which voicemail features may run by combining an in-memory soft-block flag with the
 * account state read from the shared AccountStateManager service. onCreate must be called before
 * any query, because it stores the context that every query uses and registers this receiver for
 * account-state broadcasts; onDestroy unregisters it. When a broadcast shows the account entering
 * READY or NEW from any other state, the synchronization manager is notified.
 */
package com.evtetor.vvm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import nl.prirotor.vvm.R;

public class AccessController extends BroadcastReceiver {

	/**
	 * Set by temporarlyBlockClient and cleared only by unblockClient; it lives only in memory, so
	 * a new instance starts unblocked.
	 */
	private boolean softBlock;

	private boolean simChanged = false;

	private Context ctx;

	public void onCreate(Context ctx) {
		this.ctx = ctx;
		ctx.registerReceiver(this,
				new IntentFilter(AccountStateManager.ACTION_ACCOUNT_STATE));
	}

	public void onDestroy() {
		ctx.unregisterReceiver(this);
	}

	/**
	 * True when soft-blocked or when the state is BLOCKED, UNKNOWN, PROVISIONED or UNDEFINED; with
	 * no soft block, only NEW and READY give false.
	 */
	public boolean isNotDiscardLegacySms() {
		AccountStateManager accountState = (AccountStateManager) ((VoicemailApplicationContext) ctx
				.getApplicationContext())
				.getApplicationService("account_state_manager");
		int state = accountState.getState();
		boolean res = softBlock || state == AccountStateManager.BLOCKED;
		res = res || state == AccountStateManager.UNKNOWN;
		res = res || state == AccountStateManager.PROVISIONED;
		res = res || state == AccountStateManager.UNDEFINED;
		return res;
	}

	public boolean isSMSAllowed() {
		return !softBlock;
	}

	/**
	 * The exact negation of isNotDiscardLegacySms, e.g. READY with no soft block gives true, and
	 * any soft block gives false.
	 */
	public boolean isIMAPAllowed() {
		AccountStateManager accountState = (AccountStateManager) ((VoicemailApplicationContext) ctx
				.getApplicationContext())
				.getApplicationService("account_state_manager");
		int state = accountState.getState();
		boolean res = state == AccountStateManager.BLOCKED
				|| state == AccountStateManager.UNKNOWN
				|| state == AccountStateManager.PROVISIONED
				|| state == AccountStateManager.UNDEFINED;
		res = softBlock || res;
		return !res;
	}

	/**
	 * Ignores the soft block: only a NEW account is held back, and only when the
	 * allow_sync_while_nut resource is false.
	 */
	public boolean isSyncAllowed() {
		AccountStateManager accountState = (AccountStateManager) ((VoicemailApplicationContext) ctx
				.getApplicationContext())
				.getApplicationService("account_state_manager");
		int state = accountState.getState();

		return ctx.getResources().getBoolean(R.bool.allow_sync_while_nut) || state != AccountStateManager.NEW;
	}

	public void onReceive(Context context, Intent intent) {
		// A missing result code defaults to UNDEFINED, so the broadcast is handled as if it were a
		// success.
		int resultCode = intent.getIntExtra(AccountStateManager.EXTRA_RESULT_CODE,
				AccountStateManager.UNDEFINED);
		if (resultCode == AccountStateManager.UNDEFINED
				|| resultCode == AccountStateManager.RESULT_CODE_SUCCESS) {
			int state = intent.getIntExtra(AccountStateManager.EXTRA_STATE,
					AccountStateManager.UNDEFINED);
			int oldState = intent.getIntExtra(AccountStateManager.EXTRA_OLD_STATE,
					AccountStateManager.UNDEFINED);
			if (state == AccountStateManager.READY || state == AccountStateManager.NEW) {
				// Notifies only on entry into the READY/NEW pair, e.g. PROVISIONED to READY
				// notifies but NEW to READY does not.
				if (oldState != AccountStateManager.READY && oldState != AccountStateManager.NEW) {
					SynchronizationManager syncManager = (SynchronizationManager) ((VoicemailApplicationContext) ctx
							.getApplicationContext())
							.getApplicationService("synchronization_manager");
					syncManager.externalSyncNotificationReceived();
				}
			}
		}
	}

	public void temporarlyBlockClient() {
		this.softBlock = true;
	}

	public void unblockClient() {
		// Unblocking also clears the SIM-changed mark set by simChanged.
		softBlock = false;
		simChanged = false;
	}

	public boolean isSoftBlocked() {
		return softBlock;
	}

	public void simChanged() {
		this.simChanged = true;
	}

	public boolean isSimChanged() {
		return simChanged;
	}
}
