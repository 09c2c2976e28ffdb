package com.evtetor.vvm.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Polls whether Bluetooth A2DP audio is on and broadcasts a sink state change
 * whenever it toggles.
 */
public final class A2DPDetector extends Thread {

	/**
	 * Poll period in milliseconds, so a toggle is seen at most about 100 ms late.
	 */
	private static final int BT_CHECK_INTERVAL = 100;
	private static final String TAG = "headset";
	private static final int ICE_CREAM_SANDWICH = 14;
	
	private Context context;

	private volatile boolean isRunning = true;
	/**
	 * Starts false, so if A2DP is already on when the thread starts, the first poll sends one
	 * broadcast.
	 */
	private boolean btOn = false;

	private static A2DPDetector a2dpDetector;

	private A2DPDetector(Context ctx) {
		this.context = ctx;
	}

	public void cancel() {
		isRunning = false;
	}

	@Override
	public void run() {
		final AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		while (isRunning) {
			// Broadcasts only on a change; btOn keeps this in step with the last state seen.
			if (mgr.isBluetoothA2dpOn() != btOn) {
				btOn = !btOn;
				context.sendBroadcast(new Intent(
						"android.bluetooth.a2dp.action.SINK_STATE_CHANGED"));
			}
			
			// An interrupt is only logged and does not end the loop; only cancel() ends it.
			try {
				sleep(BT_CHECK_INTERVAL);
			} catch (InterruptedException e) {
				Log.w(TAG, "PlayerComponent.BtCheckerThread.run: ", e);
			}
		}
	}

	/**
	 * Only creates a new A2DP detector if necessary
	 * 
	 * @param context
	 *            The context in which this runs
	 */
	public static synchronized void startFakingIfNecessary(final Context context) {
		// A new thread is made only when none exists or the last one has finished. Below API 14
		// nothing is started.
		if (a2dpDetector == null || !a2dpDetector.isAlive()) {
			if (Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH) {
				a2dpDetector = new A2DPDetector(context);
				a2dpDetector.start();
			}
		}
	}

	/**
	 * Stops the A2DPDetector
	 */
	public static synchronized void stopFaking() {
		if (Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH) {
			if (a2dpDetector != null) {
				// cancel() only sets a flag, so the old thread may still run one more poll.
				// Clearing the field lets the next start create a new thread meanwhile.
				a2dpDetector.cancel();
				a2dpDetector = null;
			}
		}
	}
}
