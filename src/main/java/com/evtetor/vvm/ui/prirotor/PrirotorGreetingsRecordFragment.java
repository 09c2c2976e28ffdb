/*
 * Records a spoken greeting from the microphone into a file, playing a beep before and after, then
 * hands the file path and the chosen greeting type to the hosting activity. onCreate reads the
 * arguments and prepares two beep players, and onStart builds and prepares the recorder if none
 * exists. The first click plays the start beep and starts recording after the beep's length, while
 * a timer updates progress. A second click or the timer's end stops recording and plays the stop
 * beep, whose completion releases the recorder and reports the result.
 */
package com.evtetor.vvm.ui.prirotor;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evtetor.vvm.util.LowMemoryManager;
import com.evtetor.vvm.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nl.prirotor.vvm.R;

public class PrirotorGreetingsRecordFragment extends Fragment implements
		View.OnClickListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener {

	private static final String TAG = "vvm_ui";

	/**
	 * Argument key whose string value, when present, becomes the path the recording is written to.
	 */
	public static final String EXTRA_FILENAME = "GREETING_FILENAME";
	public static final String EXTRA_TYPE_INDEX = "GREETING_TYPE_INDEX";

	private static final int DEFAULT_RECORDING_TIME_IN_MILLIS = 10 * 1000;
	private static final int ONE_SECOND_IN_MILLIS = 1000;
	/**
	 * Holds 10000 ms until setupRecorder replaces it with the resource value; the timer, progress
	 * bar and remaining-time label all use it.
	 */
	private int maxRecordingTime = DEFAULT_RECORDING_TIME_IN_MILLIS;

	/**
	 * Milliseconds recorded so far, derived from the countdown timer and shown by
	 * updateUIWhileRecording.
	 */
	protected long timeRecorded;

	private MediaRecorder recorder;
	private FileOutputStream out;
	private File recording;

	private Context ctx;
	protected CountDownTimer timer;
	/**
	 * Set true only once recorder.start has run, and false only in the stop-beep completion
	 * action, so it stays true while the stop beep plays.
	 */
	private volatile boolean isRecording = false;

	private MediaPlayer beepStartPlayer;
	private MediaPlayer beepStopPlayer;

	/**
	 * Pending action tied to a beep: the start action is posted through the handler, while the
	 * stop action runs from onCompletion of the stop beep.
	 */
	private Runnable doAfterBeep;
	private ImageButton btnRecord;
	private TextView recordingTime;
	private TextView remainingTime;
	private ProgressBar progressBar;
	private Spinner greetingType;

	private Handler handler;

	private String fileName;
	/**
	 * True from a successful prepare until the stop-beep action clears it, so a later onStart
	 * reuses the prepared recorder instead of preparing it again.
	 */
	private boolean isPrepared;

	private PowerManager powerManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the recorder, players and flags when the activity is
		// recreated.
		setRetainInstance(true);

		readExtras();
		handler = new Handler();
		// ctx is set in onAttach, which runs before onCreate, so the beep players can reach the
		// audio service here.
		beepStartPlayer = prepareBeepPlayer(R.raw.beep_start);
		beepStopPlayer = prepareBeepPlayer(R.raw.beep_stop);
	}

	/**
	 * Does nothing while a recorder exists; otherwise it picks the output file and sets source,
	 * format and encoder in the order MediaRecorder requires.
	 */
	private void setupRecorder() {
		if (recorder == null) {
			createNewRecordingFile();

			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder
					.setOutputFormat(getResources().getInteger(
							R.integer.greetingsRecordingOutputFormat));
			recorder.setAudioEncoder(getResources().getInteger(
					R.integer.greetingsRecordingAudioEncoder));
			AudioManager mgr = (AudioManager) ctx
					.getSystemService(Context.AUDIO_SERVICE);
			mgr.setMode(AudioManager.MODE_NORMAL);
			// The bitrate is set by reflection; if the method is absent the recorder keeps its
			// default bitrate.
			try {
				Method setAudioEncodingBitRateMethod = MediaRecorder.class
						.getMethod("setAudioEncodingBitRate", int.class);
				setAudioEncodingBitRateMethod.invoke(recorder,
						getResources().getInteger(
								R.integer.greetingsRecordingBitrate));
			} catch (SecurityException e) {
				Log.e(TAG, "Unexpected exception.", e);
			} catch (NoSuchMethodException e) {
				// not available
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Unexpected exception.", e);
			} catch (IllegalAccessException e) {
				Log.e(TAG, "Unexpected exception.", e);
			} catch (InvocationTargetException e) {
				Log.e(TAG, "Unexpected exception.", e);
			}
			// The resource gives seconds; for example, 30 becomes 30000 ms, which is also the
			// recorder's max duration.
			maxRecordingTime = ctx.getResources().getInteger(
					R.integer.max_greeting_recording_time) * ONE_SECOND_IN_MILLIS;
			recorder.setMaxDuration(maxRecordingTime);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (recorder != null)
			recorder.release();
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				Log.e(TAG, "Unexpected exception", e);
			}
		}
		if (beepStartPlayer != null) {
			beepStartPlayer.release();
		}
		if (beepStopPlayer != null) {
			beepStopPlayer.release();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ctx = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View root = inflater.inflate(R.layout.prirotor_greeting_record, container,
				false);

		powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

		btnRecord = (ImageButton) root.findViewById(R.id.record);
		progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
		recordingTime = (TextView) root.findViewById(R.id.recordingTime);
		remainingTime = (TextView) root.findViewById(R.id.remainingTime);
		greetingType = (Spinner) root.findViewById(R.id.greetingType);

		btnRecord.setOnClickListener(this);
		// The button stays disabled until onStart has prepared the recorder.
		btnRecord.setEnabled(false);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.add_greeting_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		greetingType.setAdapter(adapter);
		// Preselects the voicemail entry if the array contains it; -1 leaves the spinner's default
		// selection.
		int pos = adapter.getPosition(getString(R.string.settings_greetings_voicemail));
		if (pos != -1) {
			greetingType.setSelection(pos);
		}

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();

		setupRecorder();

		// If opening the stream or preparing fails, the button stays disabled and isPrepared stays
		// false, so the next onStart tries again.
		if (!isPrepared) {
			try {
				// the stream of an earlier recording or failed preparation is closed first
				if (out != null) {
					out.close();
				}
				out = new FileOutputStream(recording);
				recorder.setOutputFile(out.getFD());
				try {
					recorder.prepare();
					btnRecord.setEnabled(true);
					isPrepared = true;
				} catch (Exception ex) {
					Log.e(TAG, "Error preparing recorder", ex);
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error preparing recorder", ex);
			}
		} else {
			btnRecord.setEnabled(true);
		}

		// The bar's scale is milliseconds, matching timeRecorded.
		progressBar.setMax(maxRecordingTime);
		progressBar.setProgress(0);
		updateUIWhileRecording();
	}

	private void readExtras() {
		Bundle extras = getArguments();

		if (extras != null) {
			fileName = extras.getString(EXTRA_FILENAME);
		}
	}

	/**
	 * Plays a raw resource on the music stream with the speakerphone on; preparation is
	 * asynchronous, and on error the player is still returned after logging.
	 */
	private MediaPlayer prepareBeepPlayer(int beep) {
		MediaPlayer mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

		AudioManager mgr = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);
		mgr.setSpeakerphoneOn(true);
		AssetFileDescriptor afd = getResources().openRawResourceFd(beep);
		try {
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			mp.setOnCompletionListener(this);
			mp.setOnPreparedListener(this);
			mp.prepareAsync();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Unexpected exception", e);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Unexpected exception", e);
		} catch (IOException e) {
			Log.e(TAG, "Unexpected exception", e);
		}
		return mp;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if (v == btnRecord) {
			if (!isRecording) {
				startRecording();

			} else {
				// The button is disabled while the stop beep plays and is not re-enabled on this
				// path.
				btnRecord.setEnabled(false);
				stopRecording();
			}
		}
	}

	/**
	 * Only stops the recorder, timer and progress and plays the stop beep; cleanup and the
	 * hand-off wait for the beep to complete, and an IllegalStateException from stop skips all of
	 * it.
	 */
	private void stopRecording() {
		try {
			recorder.stop();
			timer.cancel();
			progressBar.setProgress(progressBar.getMax());
			beepStopPlayer.start();
			// Releasing and nulling the recorder and clearing isPrepared makes the next onStart
			// build and prepare a fresh recorder.
			doAfterBeep = new Runnable() {
				@Override
				public void run() {
					fileName = recording.getAbsolutePath();
					recorder.release();
					recorder = null;
					timeRecorded = 0;
					isPrepared = false;
					isRecording = false;

					// Automatically navigate to the save screen.
					PrirotorGreetingActivity greetingActivity = (PrirotorGreetingActivity) getActivity();
					// Passes the recording path and the spinner position to the host activity.
					greetingActivity.onRecorded(fileName, greetingType.getSelectedItemPosition());
				}
			};
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Show the stop icon again while a recording is running.
		if (isRecording) {
			btnRecord.setImageResource(R.drawable.ic_player_stop);
		}
	};

	/**
	 * Disables the button during the start beep and delays recorder.start by the beep's length so
	 * the beep is not captured.
	 */
	private void startRecording() {
		btnRecord.setImageResource(R.drawable.ic_player_stop);
		btnRecord.setEnabled(false);
		doAfterBeep = new Runnable() {
			@Override
			public void run() {
				try {
					recorder.start();
					btnRecord.setEnabled(true);
					isRecording = true;
					timer = new CountDownTimer(maxRecordingTime, 50) {
						@Override
						public void onTick(long millisUntilFinished) {
							// Ticks arrive every 50 ms; for example, with a 30000 ms maximum and
							// 12000 ms left, 18000 ms shows as recorded and 12000 ms as remaining.
							if (isRecording && isAdded() && recorder != null) {
								timeRecorded = maxRecordingTime
										- millisUntilFinished;
								// Reporting user activity stops the screen from timing out while
								// recording.
								powerManager.userActivity(SystemClock.uptimeMillis(), true);
								updateUIWhileRecording();
							} else {
								// Stops further ticks once recording has ended, the fragment is
								// detached or the recorder is gone.
								cancel();
							}
						}

						@Override
						public void onFinish() {
							// At the maximum length this stops recording like a second click, then
							// resets the bar and labels to zero elapsed.
							if (isRecording) {
								powerManager.userActivity(SystemClock.uptimeMillis(), true);
								timeRecorded = 0;
								stopRecording();
								updateUIWhileRecording();
							}
						}
					}.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		};
		// The start beep's duration in milliseconds becomes the delay before recording starts.
		long afterBeepDelay = beepStartPlayer.getDuration();
		beepStartPlayer.start();
		handler.postDelayed(doAfterBeep, afterBeepDelay);
	}

	private void updateUIWhileRecording() {
		progressBar.setProgress((int) timeRecorded);
		recordingTime.setText(TextUtil.formatCallDuration(ctx, timeRecorded));
		remainingTime.setText(TextUtil.formatCallDuration(ctx, maxRecordingTime - timeRecorded));
	}

	/**
	 * Deletes the previous recording file and picks the file for the next
	 * recording.
	 */
	private void createNewRecordingFile() {
		LowMemoryManager.handleMemorySpace(ctx);

		if (recording != null) {
			Log.v(TAG, "Deleting old recording file "
					+ recording.getAbsolutePath());
			recording.delete();
		}
		// Recordings go into an uploads folder under the app's private files directory.
		File dir = new File(ctx.getFilesDir(), "uploads");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Without an argument path, the fixed name tmpgreeting is reused for every recording.
		if (fileName == null)
		{
			recording = new File(dir, "tmpgreeting");
			Log.v(TAG, "Creating new recording file "
					+ recording.getAbsolutePath());
		} else {
			recording = new File(fileName);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only the stop beep's completion acts; the action is cleared before it runs, so it runs
		// at most once.
		if (mp == beepStopPlayer && doAfterBeep != null) {
			Runnable toDo = doAfterBeep;
			doAfterBeep = null;
			toDo.run();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}
}
