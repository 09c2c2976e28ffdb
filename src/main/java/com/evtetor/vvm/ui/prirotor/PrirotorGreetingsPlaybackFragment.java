/*
 * Plays back a recorded greeting and uploads it to the server as the chosen greeting type. The
 * host activity passes the file name and type index as arguments, and onStart reads them before
 * the player is initialized. The activate button runs AsyncUploader on the shared executor, which
 * reads the file into memory and sends it through a connector built from the stored credentials. A
 * wait dialog is shown around the upload and a result dialog after it. Dialog results return
 * through onPositiveResult by request code, and the cancel and confirm codes pop back to the
 * recording step.
 */
package com.evtetor.vvm.ui.prirotor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evtetor.vvm.ServerState;
import com.evtetor.vvm.ui.GenericDialog;
import com.evtetor.vvm.ui.GenericWaitDialog;
import com.evtetor.vvm.ui.MediaFragment;
import com.evtetor.vvm.ui.PlaybackOptions;
import com.evtetor.vvm.ui.PlayerComponent;
import android.os.AsyncTask;
import com.evtetor.vvm.util.ConcurrencyUtil;
import com.evtetor.vvm.prirotor.connector.PrirotorConnector;
import com.evtetor.vvm.prirotor.connector.PrirotorConnectorException;
import com.evtetor.vvm.prirotor.connector.PrirotorConnectorImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import nl.prirotor.vvm.R;

public class PrirotorGreetingsPlaybackFragment extends MediaFragment implements MediaPlayer.OnCompletionListener,
    GenericDialog.DialogResultReceiver {
  static final private String TAG = "vvm_ui";

  /**
   * RC_CANCEL tags the re-record confirmation from goBack; RC_CONFIRM and RC_CONFIRM_ERROR tag the
   * upload result dialog, and of these only RC_CONFIRM leads to a pop.
   */
  static final private int RC_CANCEL = 0;
  static final private int RC_CONFIRM = 1;
  static final private int RC_CONFIRM_ERROR = 2;

  private Context ctx;
  private String greetingFilename;
  private PlayerComponent player;

  private Spinner greetingType;

  @Override
  public void onAttach(Activity a) {
    super.onAttach(a);
    // onAttach runs before onCreate, so ctx is set by the time onCreate asks it for the
    // AudioManager.
    ctx = a.getApplicationContext();
  }

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    // A retained instance is kept across activity recreation, so onCreate and onDestroy are not
    // run again and the player survives rotation.
    setRetainInstance(true);
    AudioManager mgr = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    player = new PlayerComponent(getActivity().getApplicationContext(), this, false);
    player.onCreate();
    getSherlockActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    boolean isMute = PlaybackOptions.isMute();
    // Output goes to the speakerphone unless the playback options say mute.
    mgr.setSpeakerphoneOn(!isMute);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.prirotor_greeting_playback, container, false);

    player.onCreateView(inflater, (ViewGroup) root.findViewById(R.id.greeting_player), R.layout.prirotor_greeting_player);
    player.setNoUpdate(true);

    greetingType = (Spinner) root.findViewById(R.id.greetingType);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.add_greeting_array,
        android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    greetingType.setAdapter(adapter);
    // This is only a default of the voicemail entry; onStart later sets the selection from the
    // index in the arguments.
    int pos = adapter.getPosition(getString(R.string.settings_greetings_voicemail));
    if (pos != -1) {
      greetingType.setSelection(pos);
    }

    root.findViewById(R.id.activate).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        activateGreeting();
      }
    });

    player.updateTimes();

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    player.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    player.onPause();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Run in onStart, after onCreateView has made the spinner, so the argument index overrides the
    // default selection.
    readGreeting();
    player.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    player.onStop();
  }

  private void readGreeting() {
    Bundle b = getArguments();
    if (b != null) {
      greetingFilename = b.getString("GREETING_FILENAME");
      // With no index passed, position 0 is selected.
      greetingType.setSelection(b.getInt("GREETING_TYPE_INDEX", 0));
    }

    player.setFilename(greetingFilename);

    // set up the player on the main thread
    initPlayer();
  }

  private void initPlayer() {
    try {
      player.initializePlayer();
    } catch (Exception ex) {
      Log.e(TAG, "Error preparing player", ex);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.prirotor_greeting_playback, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_greeting_rerecord) {
      goBack();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Asks before leaving; OK comes back as RC_CANCEL and pops to the record fragment, while cancel
   * does nothing.
   */
  void goBack() {
    GenericDialog gd = new GenericDialog();
    Bundle args = new Bundle();
    args.putInt("title", R.string.greeting_back_title);
    args.putInt("msg", R.string.greeting_back_message);
    args.putInt("pos", R.string.ok);
    args.putInt("neg", R.string.cancel);
    gd.setArguments(args);
    gd.setTargetFragment(this, RC_CANCEL);
    gd.show(getFragmentManager(), null);
  }

  /**
   * Returns true only when the connector upload finished without an exception.
   */
  public class AsyncUploader extends AsyncTask<File, Void, Boolean> {
    private static final int BUFFER_SIZE = 4096;
    private static final String WAIT_DLG_TAG = "WAITDLG";

    /**
     * Holds the connector exception from a failed upload.
     */
    PrirotorConnectorException whatHappened;

    @Override
    protected Boolean doInBackground(File... params) {
      try {
        // get the connector
        PrirotorConnector con = getConnector();

        File gFile = params[0];
        byte[] buffer = new byte[BUFFER_SIZE];

        FileInputStream fis = new FileInputStream(gFile);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // read the file; may be memory intensive for large voicemails
        int len;
        try {
          // Reads until read returns -1; a 10000 byte file is read as 4096, 4096 and 1808 bytes.
          do {
            len = fis.read(buffer);
            if (len >= 0) {
              baos.write(buffer, 0, len);
            }
          } while (len >= 0);
        } finally {
          fis.close();
        }
        byte[] greeting = baos.toByteArray();

        con
            .uploadGreeting(greeting, greetingType.getSelectedItemPosition() == 0 ? "absent" : "voicemail", "audio/amr",
                "binary");

        return true;
      } catch (FileNotFoundException e) {
        Log.e(TAG, "greeting file not available", e);
      } catch (IOException e) {
        Log.e(TAG, "something strange happened", e);
      } catch (PrirotorConnectorException e) {
        Log.i(TAG, "upload failed", e);
        whatHappened = e;
      }

      // Every caught failure ends here, including a missing file, and shows the failure dialog.
      return false;
    }

    @Override
    protected void onPreExecute() {
      // Shown on the UI thread before doInBackground and found again by its tag in onPostExecute.
      GenericWaitDialog waitDlg = new GenericWaitDialog();
      Bundle args = new Bundle();
      args.putInt("msg", R.string.greeting_activation_wait_msg);
      args.putInt("titel", R.string.greeting_activation_title);
      waitDlg.setArguments(args);
      waitDlg.show(getFragmentManager(), WAIT_DLG_TAG);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      GenericWaitDialog waitDlg = (GenericWaitDialog) getFragmentManager().findFragmentByTag(WAIT_DLG_TAG);
      if (waitDlg != null) {
        waitDlg.dismiss();
      }

      GenericDialog gd = new GenericDialog();
      Bundle args = new Bundle();
      args.putInt("title", R.string.greeting_activation_title);
      args.putInt("msg", R.string.greeting_activation_ok);
      args.putInt("pos", R.string.ok);

      // On failure the message is replaced and a different request code is used, so OK does not
      // pop the back stack.
      if (!result) {
        args.putInt("msg", R.string.greeting_activation_failed);
        gd.setTargetFragment(PrirotorGreetingsPlaybackFragment.this, RC_CONFIRM_ERROR);
      } else {
        gd.setTargetFragment(PrirotorGreetingsPlaybackFragment.this, RC_CONFIRM);
      }
      gd.setArguments(args);
      gd.show(getFragmentManager(), null);
    }
  }

  void activateGreeting() {
    // The file is taken from the name passed in the arguments and read in the background.
    new AsyncUploader().executeOnExecutor(ConcurrencyUtil.getExecutor(), new File(greetingFilename));
  }

  /**
   * Builds a new connector on each call from the server URI resource and the current credentials
   * in ServerState.
   */
  PrirotorConnector getConnector() {
    ServerState serverState = ServerState.getInstance();
    ServerState.PrirotorCredentials creds = serverState.getPrirotorCredentials();

    String mailbox = creds.getMailbox();
    String msisdn = creds.getMsisdn();
    String pin = creds.getPin();
    String token = creds.getToken();

    PrirotorConnector con = new PrirotorConnectorImpl(URI.create(getActivity().getResources().getString(
        R.string.prirotor_server_uri)), getActivity());
    con.setMSISDN(msisdn);
    con.setMailbox(mailbox);
    con.setPin(pin);
    con.setToken(token);

    return con;
  }

  void resetOrientationChangeBlocker() {
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // When playback ends, orientation goes back to following the user.
    resetOrientationChangeBlocker();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    player.onDestroy();
    cleanupWaitDialog();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    cleanupWaitDialog();
  }

  protected void cleanupWaitDialog() {
    DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag("progress");
    if (df != null) {
      df.onDestroy();
    }
  }

  @Override
  public void onPositiveResult(int reqCode) {
    FragmentManager fragmentManager = getFragmentManager();

    // Both the re-record confirmation and a successful upload return to the record fragment; a
    // failed upload leaves this screen showing.
    if (reqCode == RC_CANCEL) {
      if (fragmentManager == null) {
        Log.w(TAG,
            "PrirotorGreetingsPlaybackFragment.onPositiveResult: Unable to retrieve the fragment manager");
      } else {
        fragmentManager.popBackStack();
      }
    } else if (reqCode == RC_CONFIRM) {
      if (fragmentManager == null) {
        Log.w(TAG,
            "PrirotorGreetingsPlaybackFragment.onPositiveResult: Unable to retrieve the fragment manager");
      } else {
        fragmentManager.popBackStack();
      }
    }
  }

  /**
   * A negative answer just closes the dialog for every request code.
   */
  @Override
  public void onNegativeResult(int reqCode) {
  }
}
