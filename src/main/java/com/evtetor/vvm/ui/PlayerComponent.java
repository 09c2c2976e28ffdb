/*
 * Plays one audio file inside a fragment's view. It ties a play button, a seek bar and two time
 * labels to a MediaPlayer, prepares that player on a background executor, and keeps the widgets in
 * step through a runnable reposted every 100 ms while audio plays. The host calls onCreate, then
 * onCreateView, then onResume/onPause, and finally onDestroy to release the player; setFilename or
 * initializePlayer starts preparation. Every player access goes through one monitor because
 * preparation runs off the UI thread. A Bluetooth A2DP change releases and rebuilds the player,
 * and the position and playing state come back once it is prepared again.
 */
package com.evtetor.vvm.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import android.os.AsyncTask;
import com.evtetor.vvm.util.ConcurrencyUtil;
import com.evtetor.vvm.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nl.prirotor.vvm.R;

/**
 * The component is its own click, seek-bar and mute listener, so the host only forwards lifecycle
 * calls; the fragment is held weakly, so window flags and error messages are skipped once it is
 * gone.
 */
public class PlayerComponent implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlaybackOptions.PlaybackOptionsMuteToggleListener {
    /** Log tag. */
    protected static final String TAG = "Player";

    private WeakReference<SherlockFragment> targetRef;

    private Context appContext;

    /**
     * The A2DP state the current player was built for; switchHeadset flips it when PlaybackOptions
     * reports a different state, then rebuilds the player.
     */
    private boolean headsetMode;

    /**
     * Monitor guarding the player and its flags across the UI thread and the background
     * preparation; Java monitors are reentrant, so closePlayer can run while it is already held.
     */
    private Object playerMutex = new int[0];

    private PowerManager powerManager;

    /** widgets **/
    private TextView playingTime, remainingTime;
    private ImageButton play;
    private SeekBar progress;

    /** filename of the file played. **/
    private String messageFileName;

    /** media player. **/
    private MediaPlayer player;
    /** did we successfully prepare the player for playback? */
    private boolean isPlayerPrepared;
    /** did the user pause playback? */
    private boolean playerPaused;
    /** should a pending playback start after initializing the player? */
    private boolean playPending;
    /** task initializing the {@link MediaPlayer} in the background */
    private InitPlayerTask initPlayerTask;

    /**
     * Delay in milliseconds between progress refreshes, about ten per second while playing.
     */
    private final static int PROGRESS_UPDATE_INTERVAL = 100;

    /** inflated view root */
    private ViewGroup viewRoot;

    /** Is there an intermediate restart? */
    private boolean doRestoreState;
    /** was playing before stop/start? */
    private boolean wasPlaying;
    /** last progress before stop/start */
    private int lastProgress;
    /** no updates of playing progress needed */
    private boolean noUpdate;

    /** whether the player should be initialized */
    private boolean initializePlayer = false;

    /**
     * Keeps the application context rather than the given one; with initializePlayer false,
     * preparation waits until initializePlayer() is called.
     */
    public PlayerComponent(Context context, SherlockFragment target, boolean initializePlayer) {
        targetRef= new WeakReference<SherlockFragment>(target);
        this.initializePlayer = initializePlayer;
        this.appContext = context.getApplicationContext();
    }

    private SherlockFragment getTargetFragment() {
        return targetRef.get();
    }

    /**
     * Must run before any time update, since updateTimes uses the PowerManager fetched here.
     */
    public void onCreate() {
        powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        if (initializePlayer ) {
            initPlayer();
        }
    }

    /**
     * With a non-null container the layout is attached to it and the container itself is returned;
     * onResume, onPause and the refresh runnable use the widgets found here without null checks,
     * so this must run before them.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, int layoutId) {
        // inflate the root view
        viewRoot = (ViewGroup) inflater.inflate(layoutId, container);

        playingTime = (TextView) viewRoot.findViewById(R.id.playingTime);
        remainingTime = (TextView) viewRoot.findViewById(R.id.remainingTime);
        play = (ImageButton) viewRoot.findViewById(R.id.play);
        progress = (SeekBar) viewRoot.findViewById(R.id.progressBar);
        play.setOnClickListener(this);

        return viewRoot;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Restarts the refresh loop and the mute listener that onPause removes; one tick runs even
     * when idle, so a paused position is shown again.
     */
    public void onResume() {
        progress.setOnSeekBarChangeListener(this);
        progress.requestFocusFromTouch();
        play.postDelayed(progressUpdateRunnable, PROGRESS_UPDATE_INTERVAL);

        PlaybackOptions pbOpts = PlaybackOptions.getInstance();
        pbOpts.registerMuteListener(this);
    }

    public void onPause() {
        play.removeCallbacks(progressUpdateRunnable);
        progress.setOnSeekBarChangeListener(null);

        PlaybackOptions pbOpts = PlaybackOptions.getInstance();
        pbOpts.unregisterMuteListener(this);
    }

    /**
     * Pausing first goes through the pause path, which clears the keep-screen-on flag; only then
     * is the player released and an outstanding preparation cancelled.
     */
    public void onDestroy() {
        if (isPlaying()) {
            playStartStop();
        }
        closePlayer();
        // cancel a pending player initialization
        if (initPlayerTask != null) {
            initPlayerTask.cancel(true);
            initPlayerTask = null;
        }
    }

    public void setNoUpdate(boolean noUpdate) {
        this.noUpdate = noUpdate;
    }

    /**
     * Set the message filename.
     *
     * @param fname
     */
    public void setFilename(final String fname) {
        // Setting the same name again is ignored, so repeated calls do not rebuild the player.
        if (fname == null || fname.equals(messageFileName)) {
            // filename must change and must not be null
            return;
        }
        messageFileName = fname;

        // initialize the player from the UI thread
        Handler mainHandler  = new Handler(Looper.getMainLooper());
        // Posted to the main looper because initPlayer creates and runs an AsyncTask whose
        // onPreExecute touches the play button; initPlayer ignores the call while an earlier task
        // is still outstanding.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (initializePlayer) {
                    initPlayer();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == play) {
            playStartStop();
        }
    }

    /**
     * Method to check if the audio is playing not playing
     * @return <code>true</code> if audio is playing, <code>false</code> otherwise
     */
    public boolean isPlaying() {
        // The prepared flag is checked because MediaPlayer.isPlaying throws IllegalStateException
        // in invalid states; that exception also maps to false.
        synchronized (this.playerMutex) {
            if (isPlayerPrepared && player != null) {
                try {
                    return player.isPlaying();
                } catch (IllegalStateException ise) {
                    return false;
                }
            }
            return false;
        }
    }

    private void updatePlayStatus() {
        if (isPlaying()) {
            play.setImageResource(R.drawable.ic_media_pause_dark);
        } else {
            play.setImageResource(R.drawable.ic_media_play_dark);
        }
    }

    private void updateProgressBar() {
        // A paused player keeps its position on the bar; otherwise, for example after completion
        // or before preparing, the bar returns to 0.
        if (isPlayerPrepared && (player.isPlaying() || playerPaused)) {
            synchronized (this.playerMutex) {
                progress.setMax(player.getDuration());
                progress.setProgress(player.getCurrentPosition());
            }
        } else {
            // not prepared, put progress bar to 0
            progress.setProgress(0);
        }
    }


    /**
     * Prepares a player only if none exists, by setting the flag and reusing onCreate; the headset
     * receiver is registered on every call.
     */
    public void initializePlayer() {
        if (player == null) {
            initializePlayer = true;
            onCreate();
        }

        registerHeadsetReceiver();
    }

    /**
     * Stops listening for headset changes and pauses playback, but keeps the player for later use.
     */
    public void deactivatePlayer() {
        unregisterHeadsetReceiver();
        if (isPlaying()) {
            playStartStop();
        }
    }

    protected void registerHeadsetReceiver() {
        // The flag lets unregisterHeadsetReceiver skip unregistering a receiver that is not
        // registered, which Context.unregisterReceiver would reject with an exception.
        IntentFilter filter = new IntentFilter("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
        isRegistered = true;
        appContext.registerReceiver(headSetReceiver, filter);
    }

    protected void unregisterHeadsetReceiver() {
        if (isRegistered) {
            isRegistered = false;
            appContext.unregisterReceiver(headSetReceiver);
        }
    }

    /**
     * update the status of the display (elapsed time, duration, seek bar...)
     */
    public void updateTimes() {
        updateTimes(false);
    }

    private void enableScreenOn() {
        if (getTargetFragment() != null) {
            Activity activity = getTargetFragment().getActivity();
            if (activity != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private void disableScreenOn() {
        if (getTargetFragment() != null) {
            Activity activity = getTargetFragment().getActivity();
            if (activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * force shows times before preparation and while neither playing nor paused, as seek-bar moves
     * need. The played time is read from the seek bar, not the player. Example: with a duration of
     * 60000 ms and the bar at 15000 while paused, the labels show 15000 played and 45000 left;
     * stopped and unforced, they show 0 and 60000. With no player, or unprepared and unforced,
     * both labels show a dash.
     */
    private void updateTimes(boolean force) {
        String playedText = "-";
        String remainingText = "-";

        if (player != null && (isPlayerPrepared || force)) {
            final long playTime;
            final long duration;

            synchronized (this.playerMutex) {
                playTime = progress.getProgress();
                duration = player.getDuration();
            }

            final long displayedPlayTime;

            if (playerPaused || isPlaying() || force) {
                displayedPlayTime = playTime;
            } else {
                displayedPlayTime = 0;
            }

            final long left = duration - displayedPlayTime;

            playedText = TextUtil.formatCallDuration(appContext, displayedPlayTime);
            remainingText = TextUtil.formatCallDuration(appContext, left);
        }

        remainingTime.setText(remainingText);
        playingTime.setText(playedText);

        // Reports user activity so the screen timeout restarts with each refresh.
        powerManager.userActivity(SystemClock.uptimeMillis(), true);
    }

    // boolean to determine if headset receiver is registered.
    private boolean isRegistered;

    /**
     * Waits 500 ms after an A2DP sink-state broadcast before calling switchHeadset; the Handler
     * binds to the thread running onReceive, which is the main thread for receivers registered
     * without a handler.
     */
    private final BroadcastReceiver headSetReceiver = new BroadcastReceiver() {
        private static final int SWITCH_HEADSET_DELAY = 500; // Duration [ms] before switching to headset
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "PlayerComponent.HEADSET_RECEIVER.new BroadcastReceiver() {...}.onReceive: " + intent.getAction());
            new  Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchHeadset();
                }
            }, SWITCH_HEADSET_DELAY);
        }

        ;
    };

    /**
     * Start and stop player.
     */
    private void playStartStop() {
        // There is nothing to start or pause until preparation has created a player.
        synchronized (this.playerMutex) {
            if (player == null) {
                return;
            }

        }
        if (isPlaying()) {
            synchronized (this.playerMutex) {
                player.pause();
                playerPaused = true;
                disableScreenOn();
            }
        } else {
            // Audio focus is requested through reflection, with no change listener, for the music
            // stream with full gain; any failure is only logged and playback goes on without
            // focus.
            AudioManager mgr = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            // Request audio focus via reflection
            try {
                Method method = mgr.getClass().getMethod("requestAudioFocus",
                        Class.forName("android.media.AudioManager$OnAudioFocusChangeListener"), int.class, int.class);
                method.invoke(mgr, null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } catch (InvocationTargetException ite) {
                Log.e(TAG, "Uncritical exception occured.", ite);
            } catch (IllegalAccessException iae) {
                Log.e(TAG, "Uncritical exception occured.", iae);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "Uncritical exception occured.", e);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Uncritical exception occured.", e);
            }

            PlaybackOptions.togglePlaying(true);
            synchronized (this.playerMutex) {
                // Starts from the seek-bar position, which holds any position chosen while paused,
                // because onProgressChanged seeks only while playing. It then rewinds by the
                // pauseOffset resource: with an offset of 2000 ms, a position of 5000 resumes at
                // 3000, while 1500 stays at 1500.
                player.seekTo(progress.getProgress());
                
                final int pauseOffset = appContext.getResources().getInteger(R.integer.pauseOffset);
                if(player.getCurrentPosition() > pauseOffset) {
                    final int newPosition = player.getCurrentPosition() - pauseOffset;
                    player.seekTo(newPosition);
                }

                player.start();
                playerPaused = false;
            }

            updateProgressBar();
            if (!noUpdate) {
                updateTimes();
            }

            // The icon switches to pause, and the refresh loop is started again because it stops
            // itself after any tick in which nothing plays.
            updatePlayStatus();
            // start progress update
            play.postDelayed(progressUpdateRunnable, PROGRESS_UPDATE_INTERVAL);

            // Every start inside a PlaybackFragment marks the message as seen, resumes after a
            // pause included.
            SherlockFragment targeFragment = getTargetFragment();
            if (targeFragment != null && targeFragment instanceof PlaybackFragment) {
                // mark this file as seen after start
                ((PlaybackFragment)getTargetFragment()).markMessageSeen();
            }

            enableScreenOn();
        }
    }

    /**
     * Listeners are detached before release so no callback reaches this component for the released
     * instance; the reset flags make isPlaying and the time display treat the component as
     * unprepared until a new player is prepared.
     */
    public void closePlayer() {
        synchronized (this.playerMutex) {
            PlaybackOptions.togglePlaying(false);
            isPlayerPrepared = false;
            playerPaused = false;

            if (player != null) {
                player.setOnPreparedListener(null);
                player.setOnErrorListener(null);
                player.setOnCompletionListener(null);

                Log.d(TAG, "Releasing MediaPlayer...");
                player.release();
            }
            player = null;
        }
    }

    /**
     * Refreshes bar, times and button, then reposts itself only while audio plays; after a pause
     * or completion the loop ends until playStartStop or onResume starts it again.
     */
    private Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
            if (!noUpdate) {
                updateTimes();
            }
            updatePlayStatus();
            try {
                if (isPlaying()) {
                    // repeat while playing
                    play.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
                }
            } catch (IllegalStateException ise) {
                // player is already closed
            }
        }
    };



    /**
     * No task starts without a filename, and at most one runs at a time because initPlayerTask is
     * cleared only in onPostExecute.
     */
    private void initPlayer() {
        if (messageFileName != null && initPlayerTask == null) {
            initPlayerTask = new InitPlayerTask(this);
            initPlayerTask.executeOnExecutor(ConcurrencyUtil.getExecutor());
        }
    }

    protected void updatePlaybackOptions() {
        SherlockFragment fragment = getTargetFragment();
        if (fragment != null) {
            SherlockFragmentActivity activity = fragment.getSherlockActivity();
            if (activity != null) {
                PlaybackOptions.updateCustomView(activity.getSupportActionBar());
            }
        }
    }

    /**
     * Position and playing state are cached first because closePlayer discards them. The player is
     * rebuilt only when the A2DP state differs from headsetMode and the fragment still has an
     * activity. doRestoreState then makes onPrepared seek back and resume if audio was playing;
     * for example, paused at 12000 ms gives a seek to 12000 and no playback.
     */
    protected void switchHeadset() {
        boolean needsReinit = false;
        if (player == null) {
            // cache old values
            lastProgress = 0;
            wasPlaying = false;
        } else {
            // cache old values
            lastProgress = player.getCurrentPosition();
            wasPlaying = isPlaying();
        }

        if (PlaybackOptions.isBluetoothA2dpOn() != headsetMode) {
            SherlockFragment fragment = getTargetFragment();
            if (fragment != null && fragment.getSherlockActivity() != null) {
                PlaybackOptions.updateCustomView(fragment.getSherlockActivity().getSupportActionBar());
                needsReinit = true;
                headsetMode = !headsetMode;
                closePlayer();
            }
        }

        if (needsReinit) {
            doRestoreState = wasPlaying || lastProgress > 0;
            Log.v(TAG, "PlaybackActivity.switchHeadset: reinitialize player");
            initPlayer();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags during playback move the player; other changes stay on the bar and
        // playStartStop applies them on the next start.
        if (fromUser && isPlaying()) {
            player.seekTo(progress);
        }
        if (!noUpdate) {
            updateTimes(true);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }

    /**
     * Handles MediaPlayer preparation, errors and completion
     */
    private class PlayStatusListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Enables the button that InitPlayerTask disabled and sizes the bar to the duration in
            // milliseconds.
            isPlayerPrepared = true;
            play.setEnabled(true);
            progress.setMax(mp.getDuration());

            // Restores the position and playing state that switchHeadset cached before the
            // rebuild.
            if (doRestoreState) {
                mp.seekTo(lastProgress);
                updateProgressBar();
                if (wasPlaying) {
                    playback();
                }
            }

            updateTimes();
        }

        @Override
        public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
            // Reports the failure through the fragment, cast to MediaFragment, and drops the
            // keep-screen-on flag.
            Log.e(TAG, "MediaPlayer.OnErrorListener.onError: "
                    + mediaplayer + ", what=" + what + ", extra=" + extra);

                if (getTargetFragment() != null) {
                    ((MediaFragment)getTargetFragment(
                            )).showErrorOnUiThread(R.string.playback_error_playback);
            }

            disableScreenOn();
            // Called to indicate an error. Return true to indicate that we
            // handled the error (false or throw a Runtime exception
            // otherwise).
            return true;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Clearing playerPaused makes the bar and the played time fall back to 0, so the next
            // start seeks to the beginning.
            playerPaused = false;
            if (!noUpdate) {
                updateTimes();
            }
            updateProgressBar();

            disableScreenOn();
        }

    }

    /**
     * Pauses only when something plays; otherwise the call does nothing.
     */
    public void pausePlayingIfPlaying() {
        if (isPlaying()) {
            synchronized (playerMutex) {
                player.pause();
            }
        }
    }


    /**
     * With no player yet, the start is remembered in playPending and carried out by
     * initPlayerInternal after preparation; with a player, playback starts only if it is not
     * already running.
     */
    public void playback() {
        if (player != null) {
            if (!isPlaying()) {
                playStartStop();
            }
        } else {
            // defer playback until the player has been initialized
            playPending = true;
        }
    }

    /**
     * Runs on the background executor through InitPlayerTask and holds the monitor for the whole
     * preparation, so UI-thread calls that lock it wait until prepare returns. Any earlier player
     * is released first. The file's descriptor is handed to setDataSource, and the stream is
     * closed in finally after prepare has used it.
     */
    private void initPlayerInternal(String fname) {
        // initiate player
        synchronized (this.playerMutex) {
            closePlayer();
            isPlayerPrepared = false;
            PlayStatusListener listener = new PlayStatusListener();

            player = new MediaPlayer();
            player.setLooping(false);
            player.setOnPreparedListener(listener);
            player.setOnErrorListener(listener);
            player.setOnCompletionListener(listener);
            FileInputStream audioFile = null;

            File file = new File(fname);
            try {
                try {
                    audioFile = new FileInputStream(file);
                    player.setDataSource(audioFile.getFD());
                    if (player != null) {
                        player.prepare();
                    }
                } catch (Exception e) {
                    // A failed preparation drops a pending start, so the start posted below is
                    // skipped.
                    playPending = false;
                    Log.e(TAG, "Error preparing player for file " + file.getAbsolutePath(), e);

                        if (getTargetFragment() != null) {
                            ((MediaFragment)getTargetFragment(
                                    )).showErrorOnUiThread(R.string.playback_error_playback_init);
                    }
                }
            } finally {
                if (audioFile != null) {
                    try {
                        audioFile.close();
                    } catch (IOException ioe) {
                        Log.e(TAG, "Error closing audio file", ioe);
                    }
                }
            }
            // The pending start goes to the main thread because playStartStop touches widgets; it
            // runs only after this monitor is released.
            if (playPending) {
                playPending = false;
                // start the pending playback on the UI thread
                Handler mainHandler  = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        playStartStop();
                    }
                });
            }
        }
    }

        /**
         * A static class holding the component in an explicit field; onPreExecute and
         * onPostExecute run on the UI thread around the background preparation.
         */
        private static class InitPlayerTask extends AsyncTask<Void, Void, Void> {
            private final PlayerComponent playerComponent;

            public InitPlayerTask(PlayerComponent playerComponent) {
                if (playerComponent == null) {
                    Log.e(TAG, "Parameter \"playerComponent\" must not be null");
                    throw new IllegalArgumentException("Parameter \"playerComponent\" must not be null");
                }
                this.playerComponent = playerComponent;
            }

            @Override
            protected void onPreExecute() {
                playerComponent.play.setEnabled(false);
            }



            @Override
            protected Void doInBackground(Void... params) {
                playerComponent.initPlayerInternal(playerComponent.messageFileName);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // done: a new file or a headset switch may start the next preparation
                playerComponent.initPlayerTask = null;
                // Refreshes the action bar's custom view now that preparation has finished.
                playerComponent.updatePlaybackOptions();
            }
        }

    @Override
    public void muteToggled(final boolean isMute) {
        if (isPlaying()) {
            final AudioManager mgr = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

            AsyncTask<Void, Void, Void> bluetoothTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    mgr.setSpeakerphoneOn(!isMute);
                    return null;
                }
            };
            bluetoothTask.executeOnExecutor(ConcurrencyUtil.getExecutor());
        }
    }
}
