package com.evtetor.vvm.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.evtetor.vvm.SharedPrefsUtil;
import android.os.AsyncTask;
import com.evtetor.vvm.util.ConcurrencyUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import nl.prirotor.vvm.R;

/**
 * This is a class that is respnsible for
 * <ul>
 * <li>Managing playback settings
 * <li>Inflating the view with Mute toggle
 * </ul>
 * 
 * It is not an {@link Activity}, so it has no current {@link Context}. The
 * Activity needs to pass itself (or any context instance) when needing to add
 * UI.
 * 
 */
public final class PlaybackOptions extends PhoneStateListener implements View.OnClickListener {

	private static final String PREFERENCE_NAME = "user_settings";

	private static final String MUTE_KEY = "mute";

	private static PlaybackOptions instance; // A singleton instance is
												// created and updated
												// internally

	private Context ctx;

	private boolean isMute = false;

	private List<WeakReference<PlaybackOptionsMuteToggleListener>> listeners = new ArrayList<WeakReference<PlaybackOptionsMuteToggleListener>>();

	private final AudioManager manager;

	private static boolean isPlaying;

	/**
	 * Declare the brodcast name.
	 */
	public static final String ACTION_A2DP_SINK_CHANGED = "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";

	/**
	 * Last known state of the Bluetooth A2DP headset.
	 */

	private static boolean isA2dpHeadsetModeOn;

	/**
	 * Create an instance and start preparing it, not consuming any UI
	 * resources. The stored mute setting is loaded in the background.
	 * 
	 * @param ctx
	 *            An Activity or Application context
	 */
	private PlaybackOptions(Context ctx) {
		// The singleton lives as long as the process, so it keeps the application context.
		this.ctx = ctx.getApplicationContext();

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getBoolean(MUTE_KEY, false);
			}

			@Override
			protected void onPostExecute(Boolean mute) {
				// Toggling instead of assigning makes the registered listeners hear about the
				// stored value. Since isMute starts false and the stored default is false, nothing
				// changes when no value was saved.
				if (mute != PlaybackOptions.this.isMute) {
					PlaybackOptions.this.toggleMute();
				}
			}

		}.executeOnExecutor(ConcurrencyUtil.getExecutor());

		this.manager = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);

	}

	/**
	 * Create the PlaybackOptions singleton instance.
	 * 
	 * @param ctx
	 */
	public synchronized static void createInstance(Context ctx) {
		if (instance == null) {
			instance = new PlaybackOptions(ctx);
			// The receiver is registered only when the singleton is first created, so it is never
			// registered twice.
			instance.registerHeadsetReceiver();
		}
	}

	public synchronized static void registerOnPhoneState(Context ctx) {
		// This does nothing if createInstance has not run yet.
		if (instance != null) {
			final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(instance, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	public synchronized static void unregisterOnPhoneState(Context ctx) {
		if (instance != null) {
			final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(instance, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Register receivers
	 */
	private void registerHeadsetReceiver() {
		ctx.registerReceiver(headSetReceiver, new IntentFilter(ACTION_A2DP_SINK_CHANGED));

	}

	/**
	 * Get the PlaybackOptions singleton instance.
	 * 
	 * @return instance
	 */
	public synchronized static PlaybackOptions getInstance() {
		if (instance == null) {
			throw new IllegalStateException("PLaybackOptions not yet initialized.");
		}
		return instance;
	}

	public static void addCustomView(final Context ctx, ActionBar actionBar) {

		final View v = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.playback_options, null);

		final View muteView = v.findViewById(R.id.mute);
		// getInstance throws IllegalStateException unless createInstance has already been called.
		muteView.setOnClickListener(getInstance());
		updateMuteView(v.findViewById(R.id.mute));

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(v, new ActionBar.LayoutParams(Gravity.RIGHT));

	}

	/**
	 * Remove the previously added playback interface buttons to the
	 * {@link ActionBar}
	 * 
	 * @param ctx
	 *            An Activity or Application context
	 * @param actionBar
	 *            The Action bar to attach the Views to
	 */
	public static void removeCustomView(final Context ctx, ActionBar actionBar) {
		// This only hides the custom view. It stays attached to the action bar.
		actionBar.setDisplayShowCustomEnabled(false);
	}

	/**
	 * Update the existing ActionBar view according to the current state
	 * settings.
	 * 
	 * @param actionBar
	 *            The Action bar to update the views in
	 */
	public static void updateCustomView(ActionBar actionBar) {
		final View v = actionBar.getCustomView();
		if (v != null) {

			final Context context = v.getContext();
			final View muteView = v.findViewById(R.id.mute);
			// Activity contexts are updated on their UI thread. Any other context updates on the
			// calling thread.
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					public void run() {
						updateMuteView(muteView);
					}

				});
			} else {
				updateMuteView(muteView);
			}

		}
	}

	/**
	 * Register a listener to be called when the Mute setting has been changed
	 * 
	 * @param listener
	 *            The listener instance registered
	 */
	public void registerMuteListener(PlaybackOptionsMuteToggleListener listener) {
		WeakReference<PlaybackOptionsMuteToggleListener> ref = new WeakReference<PlaybackOptionsMuteToggleListener>(
				listener);
		this.listeners.add(ref);
	}

	/**
	 * Unregister a currently registered listener from the notifcation list.
	 * 
	 * @param listener
	 *            The listener instance registered
	 * @return true if the registered listener was found and removed, otherwise
	 *         false.
	 */
	public boolean unregisterMuteListener(PlaybackOptionsMuteToggleListener listener) {

		boolean removed = false;

		// Iterating backwards keeps removal by index correct. Every reference to the same listener
		// is removed, not just the first.
		for (int i = this.listeners.size() - 1; i >= 0; i--) {

			WeakReference<PlaybackOptionsMuteToggleListener> ref = this.listeners.get(i);
			PlaybackOptionsMuteToggleListener theListener = ref.get();

			if (listener == theListener) {
				this.listeners.remove(i);
				removed = true;
			}
		}

		return removed;
	}

	private static void updateMuteView(View muteView) {
		// The mute button is hidden while the cached A2DP state is on. A stale flag leaves the
		// button out of step until updateHeadsetMode runs.
		if (isA2dpHeadsetModeOn) {
			muteView.setVisibility(View.GONE);
		} else {
			muteView.setVisibility(View.VISIBLE);
			((ImageView) muteView).setImageResource(getInstance().isMute ? R.drawable.icon_mute_on
					: R.drawable.icon_mute_off);
		}
		muteView.invalidate();
	}

	public void onClick(View v) {
		toggleMute();
		updateMuteView(v);

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// This writes the value current when the task runs, not when the click happened.
				// After rapid clicks the last state wins.
				synchronized (PlaybackOptions.this) {
					SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(MUTE_KEY, isMute);
					SharedPrefsUtil.apply(editor);
					return null;
				}

			}

		}.executeOnExecutor(ConcurrencyUtil.getExecutor());

	}

	private void toggleMute() {
		this.isMute = !this.isMute;
		// Iterating backwards lets cleared references be removed by index without skipping
		// entries. Listeners are notified newest first.
		for (int i = this.listeners.size() - 1; i >= 0; i--) {

			WeakReference<PlaybackOptionsMuteToggleListener> ref = this.listeners.get(i);
			PlaybackOptionsMuteToggleListener listener = ref.get();

			if (listener == null) {
				// Remove from notification list
				this.listeners.remove(i);
			} else {
				listener.muteToggled(isMute);
			}
		}
	}

	/**
	 * Listener notified whenever the mute setting is toggled.
	 */
	public interface PlaybackOptionsMuteToggleListener {

		/**
		 * Mute toggled.
		 * 
		 * @param isMute
		 *            is mute
		 */
		public void muteToggled(boolean isMute);

	}

	/**
	 * Receives the headset state changes and updates the audio routing.
	 */
	private final BroadcastReceiver headSetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The receiver is registered without a handler, so onReceive runs on the main thread.
			// This Handler binds to that looper, and the update runs after the broadcast has
			// returned.
			new Handler().post(new Runnable() {

				public void run() {
					getInstance().updateHeadsetMode();
				}

			});

		}

	};

	/**
	 * Update the headset mode.
	 */
	protected void updateHeadsetMode() {
		// This brings the cached static flag in line with the AudioManager. It is the only place
		// the flag changes, and updateMuteView reads it.
		if (manager.isBluetoothA2dpOn() != isA2dpHeadsetModeOn) {
			isA2dpHeadsetModeOn = !isA2dpHeadsetModeOn;
		}

		// With A2DP on, the speakerphone is always off and the mode is normal. Otherwise the
		// speakerphone is on unless muted, and MODE_IN_CALL is used only while playing.
		if (isA2dpHeadsetModeOn) {

			manager.setSpeakerphoneOn(false);
			manager.setMode(AudioManager.MODE_NORMAL);

		} else {

			if (isPlaying == false) {
				manager.setSpeakerphoneOn(isMute ? false : true);
				manager.setMode(AudioManager.MODE_NORMAL);
			} else {
				manager.setSpeakerphoneOn(isMute ? false : true);
				manager.setMode(AudioManager.MODE_IN_CALL);

			}

		}
	}

	/**
	 * Toggle the playing state.
	 * 
	 * @param isPlaying
	 *            the checking playing
	 */
	public static void togglePlaying(boolean isPlaying) {
		// The static flag is stored first, so updateHeadsetMode picks the mode from the new
		// playing state.
		PlaybackOptions.isPlaying = isPlaying;
		getInstance().updateHeadsetMode();
	}

	/**
	 * Check if the headset is on
	 * 
	 * @return true if the headset is on, else return false
	 */
	public static boolean isBluetoothA2dpOn() {
		// This queries the AudioManager directly instead of the cached flag, so it can differ from
		// what the mute view shows.
		return getInstance(). isA2dpHeadsetModeOn();
	}

	/**
	 * Check if the headset is on
	 * 
	 * @return true if the headset is on, else return false
	 */
	private boolean isA2dpHeadsetModeOn() {
		return manager.isBluetoothA2dpOn();
	}

	/**
	 * Check is mute
	 * 
	 * @return true if the user is at mute status,else return false.
	 */
	public static boolean isMute() {
		return getInstance().isMute;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		// Only ringing changes routing: the speakerphone goes off and the mode goes normal. Every
		// other call state is ignored.
		case TelephonyManager.CALL_STATE_RINGING:
			manager.setSpeakerphoneOn(false);
			manager.setMode(AudioManager.MODE_NORMAL);
			break;
		default:
			break;
		}
	}

}
