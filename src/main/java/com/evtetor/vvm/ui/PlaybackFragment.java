/*
 * Shows one voicemail message and plays its audio: the message URI comes from the fragment
 * arguments under ARG_DATA and is queried on a background executor, and the row's fields feed the
 * caller labels, contact picture, options menu and the actions (call, reply by SMS, save, delete,
 * forward). Each onStart runs a full load and refreshes labels and picture, while the
 * ContentObserver registered in onResume triggers a light reload that only refreshes the fields
 * and the menu. Only the first completed full load hands the audio file name to the
 * PlayerComponent, which this fragment forwards its lifecycle calls to. currentInitTask holds the
 * running load, so starting a new load, pausing, detaching or destroying cancels the previous one.
 * A proximity listener, live between onResume and onPause, turns the screen off for a near reading
 * while the player is playing and PlaybackOptions.isMute() is true, and back on for a far reading.
 */
package com.evtetor.vvm.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evtetor.vvm.AccessController;
import com.evtetor.vvm.VoicemailApplicationContext;
import com.evtetor.vvm.contacts.ContactHelper;
import com.evtetor.vvm.contacts.DrawableCache;
import com.evtetor.vvm.provider.Messages;
import android.os.AsyncTask;
import com.evtetor.vvm.util.ConcurrencyUtil;
import com.evtetor.vvm.util.DBMessageHandler;
import com.evtetor.vvm.util.TextUtil;

import java.lang.ref.WeakReference;
import java.util.Date;

import nl.prirotor.vvm.R;

/**
 * Passed to NumberSelectionDialogFragment.createCallDialog as the CallStarter, so the dialog can
 * reach call(String) with the number the user picks.
 */
public class PlaybackFragment extends MediaFragment implements View.OnClickListener
                                                            ,CallStarter {

    private static final String TAG = "vvm_ui";

    public static final String ARG_DATA = "data";

    /**
     * Each index is a position in COLUMNS below; position 8 ("description") has no constant, so
     * the MIME type is at 9 and _id at 10.
     */
    private static final int COLUMN_FROM = 0;
    private static final int COLUMN_CONTACT_ID = 1;
    private static final int COLUMN_CONTACT_LOOKUP = 2;
    private static final int COLUMN_CONTACT_NAME = 3;
    private static final int COLUMN_FOLDER_ID = 4;
    private static final int COLUMN_IS_SEEN = 5;
    private static final int COLUMN_MESSAGE_DATE = 6;
    private static final int COLUMN_FILE_NAME = 7;
    private static final int COLUMN_MIME_TYPE = 9;
    private static final int COLUMN_MESSAGE_ID = 10;

    /**
     * The order of this projection defines the COLUMN_* indexes above; inserting or reordering a
     * name shifts every index after it.
     */
    private static final String[] COLUMNS = {
            "msg_from",
            "contact_id",
            "contact_key",
            "contact_name",
            "folder_id",
            "is_seen",
            "msg_date",
            "_data",
            "description",
            "mimetype",
            "_id"
    };

    /**
     * True until the first InitTask finishes; loadData only sets the player's file name while this
     * is true, so a later onStart reload does not reset the audio being played.
     */
    private boolean isFirstInitialization = true;

    private TextView callerName;
    private TextView callerNumber;
    private TextView callDate;
    private ImageView polaroid;

    /**
     * -1 means no contact id (null column or no row); together with a null lookup key it makes
     * loadPictureAsync skip the photo query.
     */
    private long messageContactId = -1;
    private String messageContactName;
    private String messageFrom;
    private String messageContactLookup;
    private Date messageDate;
    /**
     * -1 when the folder column is null or no row was found; doDelete treats -1 like the saved
     * folder, and save and markMessageSeen pass isRead as false for it.
     */
    private long messageFolderId;
    private boolean messageIsSeen;
    private String mimeType;
    /**
     * Re-read from the preferences on every onResume and compared against resource strings in
     * showNextMessageOrInbox.
     */
    private String currentDeleteMode;
    /**
     * The row's _id as text; null when the query returned no row, which hides the has-number menu
     * group.
     */
    private String msgId;

    private SensorManager sensorManager;
    private SensorEventListener proximityEventListener;
    /**
     * Switched by activate and deactivate; the proximity listener changes the screen only while
     * this is true.
     */
    private boolean isActive = false;

    private UpdateOnContentChange contentChangeObserver;
    /**
     * The load in flight, or null once it has finished (onPostExecute clears it) or been
     * cancelled.
     */
    private AsyncTask<Boolean, Void, Cursor> currentInitTask;

    private PlayerComponent player;

    private View root;
    /**
     * Handed to PlayerComponent in onCreate; only the one-argument constructor can make it true.
     */
    private boolean initializePlayer = false;

    public PlaybackFragment() {
    }

    public PlaybackFragment(boolean initializePlayer) {
        this.initializePlayer = initializePlayer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the player and the loaded
        // message fields outlive the activity. The Handler is created here on the main thread, so
        // the observer's onChange runs there and may touch views.
        setRetainInstance(true);
        contentChangeObserver = new UpdateOnContentChange(new Handler());
        player = new PlayerComponent(getActivity(), this, initializePlayer);
        player.onCreate();
        // Volume keys then adjust the media stream that playback uses.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        /** For proximity sensor changes - show/hide screen */
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelInitTaskIfNeeded();
        player.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run after root is set because it looks every view up inside root.
        root = inflater.inflate(R.layout.playback_fragment, container, false);
        initView();
        player.onCreateView(inflater, (ViewGroup)root.findViewById(R.id.player), R.layout.player);
        return root;
    }

    private void initView() {
        callerName = (TextView) root.findViewById(R.id.callerLabel);
        callDate = (TextView) root.findViewById(R.id.callDate);
        callerNumber = (TextView)root.findViewById(R.id.callerNumber);
        polaroid = (ImageView) root.findViewById(R.id.caller_image);
        polaroid.setOnClickListener(this);
        callerNumber.setOnClickListener(this);
    }

    /**
     * The player is initialized only on the inactive-to-active transition, so repeated calls do
     * not re-initialize it.
     */
    public void activate() {
        if (!isActive) {
            player.initializePlayer();
        }
        // TODO: do we really need this flag?
        isActive = true;
    }
    
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void deactivate() {
        if (player != null) {
            player.deactivatePlayer();
        }
        // TODO: do we really need this flag?
        isActive = false;
    }

    public void playback() {
        if (player != null) {
            player.playback();
        }
    }

    public void pause() {
        if (player != null) {
            player.pausePlayingIfPlaying();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads the message; the full flag refreshes labels and picture, but the
        // file name reaches the player only on the first load.
        initData();
        player.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        player.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A task cancelled here does not get onPostExecute, so no late result updates the views of
        // a paused fragment.
        cancelInitTaskIfNeeded();
        player.onPause();
        // unregister content observer and sensor event listener
        getActivity().getContentResolver().unregisterContentObserver(contentChangeObserver);
        sensorManager.unregisterListener(proximityEventListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        player.onResume();
        // notifyForDescendents is false, so only notifications for this exact message URI trigger
        // a reload.
        getActivity().getContentResolver().registerContentObserver(getData(), false, contentChangeObserver);
        SharedPreferences preferences = getActivity().getSharedPreferences("user_settings_prefs", Context.MODE_PRIVATE);
        currentDeleteMode = preferences.getString("delete_preference", getString(R.string.settings_delete_default_value));
        
        // Register the proximity sensor event listener and listen for events
        proximityEventListener = new SensorEventListener() {
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                /** There's no need to catch accuracy changes */
            }
            
            public void onSensorChanged(SensorEvent event) {
                boolean isMutedPlayback = false;
                
                // The proximity value is a distance; a reading below the sensor's maximum range
                // counts as near. For example with a maximum range of 5, a reading of 0 is near
                // and a reading of 5 is far.
                if ((event.values[0] < event.sensor.getMaximumRange()) && isActive) {
                    if (player != null && player.isPlaying()) {
                        isMutedPlayback = PlaybackOptions.isMute();
                    }
                    
                    if (isMutedPlayback) {
                        // turn screen OFF
                        ((PlaybackActivity)getActivity()).screenOff();
                    }
                }
                else if (isActive) {
                    // turn screen ON
                    ((PlaybackActivity)getActivity()).screenOn();
                }
            }
        };

        sensorManager.registerListener(proximityEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_FASTEST);
    }
    
    public void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        inflater.inflate(R.menu.playback, menu);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // The has-number group needs a loaded row (msgId set) and a number other than the
        // unknown-caller placeholder; an empty number still counts as present here.
        menu.setGroupVisible(R.id.menu_playback_group_has_number, (msgId != null) ? currentContactHasPhonenumber() : false);
        menu.setGroupVisible(R.id.menu_playback_callback_group, !isCallerUnknown());
        // Saving is offered only when the message is not already in the saved folder.
        menu.setGroupVisible(R.id.menu_playback_save_group, messageFolderId != Messages.Folders.SAVED_FOLDER);
        menu.setGroupVisible(R.id.menu_playback_delete_group, true);
    }

    /**
     * Returns false for any id not listed, after passing it on to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_playback_callback: {
                call();
                break;
            }
            case R.id.menu_playback_save: {
                save();
                break;
            }
            case R.id.menu_playback_delete: {
                delete();
                break;
            }
            case R.id.menu_playback_reply: {
                showReplyDetailDialog();
                break;
            }
            case R.id.menu_playback_forward_message: {
                sendAudioFileAsMail();
                break;
            }
            default: {
                handled = false;
                super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    /**
     * Does nothing for an unknown caller. A contact with more than one number gets a selection
     * dialog carrying all numbers plus the sender; a single number, no contact or no numbers goes
     * straight to an SMS compose intent for messageFrom.
     */
    public void showReplyDetailDialog() {
        if (!isCallerUnknown()) {
            String[] phoneNumberArray = null;
            if (isContactInList()) {
                phoneNumberArray = ContactHelper.getPhoneNumbers(getActivity(), messageContactId, messageContactLookup);
            }

            // Only if the caller is found in contacts
            if (phoneNumberArray != null && phoneNumberArray.length > 1) {
                Bundle args = new Bundle();
                args.putStringArray("numbers", phoneNumberArray);
                args.putString("from", messageFrom);
                DialogFragment dlg = NumberSelectionDialogFragment.createReplyDialog();
                dlg.setArguments(args);
                dlg.show(getFragmentManager(), "rplyDlg");
            } else {
                Uri sendTo = Uri.fromParts("smsto", messageFrom, null);
                Intent smsToIntent = new Intent(Intent.ACTION_SENDTO, sendTo);
                startActivity(smsToIntent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A known contact opens its details; otherwise the displayed number is offered for a new
        // contact. updateContactButton disables the picture for an unknown caller, so this branch
        // needs a number.
        if (v == polaroid) {
            if (isContactInList()) {
                // show details
                ContactHelper.showDetails(getActivity(), messageContactLookup, messageContactId);
            } else {
                // add contact
                ContactHelper.addContact((String)callerNumber.getText(), getActivity());
            }
        } else if (v == callerNumber && !isCallerUnknown()) {
            String[] phoneNumberArray = null;
            if (isContactInList()) {
                phoneNumberArray = ContactHelper.getPhoneNumbers(getActivity(), messageContactId, messageContactLookup);
            }

            // Only if the caller is found in contacts
            if (phoneNumberArray != null && phoneNumberArray.length > 1) {
                // Popup dialog allowing to choose one of the numbers of the contact
                Bundle bundle = new Bundle();
                bundle.putStringArray("numbers", phoneNumberArray);
                DialogFragment dialog = NumberSelectionDialogFragment.createCallDialog(this);
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), "call");
            } else {
                call();
            }
        }
    }

    private void initData() {
        loadAndInitializeData(true);
    }

    private void loadAndInitializeData(boolean fullUpdate) {
        cancelInitTaskIfNeeded();
        // The previous load is cancelled first so two tasks never write the message fields at
        // once; the boolean is passed to doInBackground as params[0].
        currentInitTask = new InitTask(this).executeOnExecutor(ConcurrencyUtil.getExecutor(), fullUpdate);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cancelInitTaskIfNeeded();
    }

    protected void cancelInitTaskIfNeeded() {
        if (initTaskNeedsCancel()) {
            currentInitTask.cancel(true);
            currentInitTask = null;
        }
    }

    /**
     * A task needs cancelling only if it exists, has not reached FINISHED and has not already been
     * cancelled.
     */
    protected boolean initTaskNeedsCancel() {
        return currentInitTask != null && AsyncTask.Status.FINISHED.compareTo(currentInitTask.getStatus()) != 0
                && !currentInitTask.isCancelled();
    }

    /**
     * Picks the caller label: the contact name when present, else a placeholder. For example a
     * message with a number but no contact name shows the unknown-caller string, and one with an
     * empty sender shows the missing-MSISDN string.
     */
    private void updateMessageLabels() {
        String caller = null;
        if (TextUtils.isEmpty(messageContactName)) {
            // When there's no contact name -> contact is probably unknown
            if (isCallerUnknown()) {
                // Unknown because MSISDN missing
                caller = getString(R.string.callerMsisdnMissingDisplayString);
            } else {
                // Unknown for unknown reason
                caller = getString(R.string.unknownCallerDisplayString);
            }
        } else {
            caller = messageContactName;
        }

        String date = TextUtil.formatCallingDate(getActivity(), messageDate);
        callerName.setText(caller);
        callDate.setText(date);
        if (!isCallerUnknown()) {
            callerNumber.setText(messageFrom);
        } else {
            callerNumber.setText("");
        }

        // With no callable number the underline and triangle views are hidden; nothing here makes
        // them visible again.
        if (isCallerUnknown()) {
            root.findViewById(R.id.underline).setVisibility(View.GONE);
            root.findViewById(R.id.triangle).setVisibility(View.GONE);
            root.findViewById(R.id.triangle_small).setVisibility(View.GONE);
        }
    }
    
    /**
     * A caller is unknown when the sender is null, empty, or equals the unknownCallerName
     * placeholder string.
     */
    private boolean isCallerUnknown() {
        return TextUtils.isEmpty(messageFrom) || getString(R.string.unknownCallerName).equals(messageFrom);
    }

    /**
     * Either a lookup key or a positive contact id is enough to treat the sender as a stored
     * contact.
     */
    private boolean isContactInList() {
        return messageContactLookup != null || messageContactId > 0;
    }

    private void updateContactButton() {
        if (isContactInList()) {
        } else {
        }

        // The picture is clickable only when there is a number to add or show.
        polaroid.setEnabled(!isCallerUnknown());
    }

    /**
     * With no contact id and no lookup key the default picture is set directly; otherwise
     * ContactPictureLoader gets the id and lookup key as its two parameters.
     */
    private void loadPictureAsync() {
        long id = messageContactId;
        String lookup = messageContactLookup;
        if (id == -1 && lookup == null) {
            // message from unknown
            Log.d(TAG, "No contact ID defined, skipped loading of polaroid");
            polaroid.setImageResource(R.drawable.ic_contact_picture);
        } else {
            new ContactPictureLoader(this).executeOnExecutor(ConcurrencyUtil.getExecutor(), id, lookup);
        }
    }

    public void call() {
        call(messageFrom);
    }

    /**
     * A null or empty number does nothing; otherwise playback is paused before the call intent
     * starts so the audio does not continue over the call.
     */
    public void call(String number) {
        if (!TextUtils.isEmpty(number)) {
            player.pausePlayingIfPlaying();
            Uri tel = Uri.fromParts("tel", number, null);
            Intent call = new Intent(Intent.ACTION_CALL, tel);
            startActivity(call);
        }
    }

    /**
     * The dialog's target fragment is this one, which is how the OK button reaches doDelete; a
     * message with no sender shows no dialog.
     */
    private void delete() {
        if (messageFrom != null) {
            ConfirmDeleteDialog dlg = new ConfirmDeleteDialog();
            dlg.setTargetFragment(this, 0);
            dlg.show(getFragmentManager(), "DELETE_DIALOG");
        }
    }

    private void doDelete() {
        Uri data = getData();
        // The folder id picks the delete path: -1 and the saved folder are moved to trash, the
        // deleted folder is removed for good.
        int type = (int) messageFolderId;

        PlaybackActivity activity = (PlaybackActivity) getActivity();
        DBMessageHandler queryHandler = activity.queryHandler;

        // Navigation is decided before the delete request; in inbox mode the activity is finished
        // first, but its queryHandler was already read above.
        showNextMessageOrInbox(activity);

        switch (type) {
            // Folder -1 (no folder column, or no row) and the saved folder both go to trash. The
            // second argument is true only for the saved folder.
            case -1:
            case Messages.Folders.SAVED_FOLDER: {
                queryHandler.moveMessageToTrash((int) ContentUris.parseId(data),
                        type == Messages.Folders.SAVED_FOLDER);
                break;
            }
            // Only the deleted folder is removed permanently. Any other folder id is just logged, and
            // nothing is deleted.
            case Messages.Folders.DELETED_FOLDER: {
                queryHandler.permanentDeleteMessage((int) ContentUris.parseId(data));
                break;
            }
            default: {
                Log.v(TAG, "Invalid message folder type " + type);
            }
        }
    }

    private void showNextMessageOrInbox(PlaybackActivity activity) {
        // Inbox mode finishes the activity; message mode leaves it as is; any other value is only
        // logged.
        if (getString(R.string.settings_delete_value_inbox).equals(currentDeleteMode)) {
            activity.finish();
        } else if (getString(R.string.settings_delete_value_message).equals(currentDeleteMode)) {
            // nothing to do here
        } else {
            Log.w(TAG, "Unknown deletion mode " + currentDeleteMode);
        }
    }

    private void save() {
        PlaybackActivity activity = (PlaybackActivity) getActivity();

        Uri uri = getData();
        if (uri != null) {
            // isRead is false only when the folder id is -1, that is when no folder was loaded.
            boolean isRead = messageFolderId != -1L;
            showNextMessageOrInbox(activity);

            activity.queryHandler.saveMessage((int) ContentUris.parseId(uri), isRead);
        }
    }
    
    /**
     * Prompt the user to select an application to which the audio file will be transfered 
     * upon its forwarding.
     */
    public void sendAudioFileAsMail() {
        // Send information about the audio file mime type, message uid and data
        Bundle extras = new Bundle();
        extras.putString("mime", mimeType);
        extras.putString("messageUid", msgId);
        // The stream URI is the message file URI with msgId appended as the last path segment.
        extras.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(Messages.CONTENT_FILE_URI, "" + msgId));
        AppChooserActivity.forwardByEmailMessage(getActivity().getApplicationContext(), extras);
    }
    
    private boolean currentContactHasPhonenumber() {
        // Unlike isCallerUnknown, an empty string counts as a number here; only null and the
        // placeholder do not.
        return messageFrom != null && !getString(R.string.unknownCallerName).equals(messageFrom); 
    }

    public void markMessageSeen() {
        AccessController accessController = 
                (AccessController) ((VoicemailApplicationContext) getActivity().getApplicationContext()).getApplicationService(
                        "access_controller");
        // Marks the message only once per load and only when the access controller allows IMAP;
        // setting messageIsSeen stops repeat requests until a reload reads the row again.
        if (!messageIsSeen && accessController.isIMAPAllowed()) {
            boolean isRead = messageFolderId != -1L;
            ((PlaybackActivity) getActivity()).queryHandler.markMessageAsSeen(
                    (int) ContentUris.parseId(getData()), isRead);
            messageIsSeen = true;
        }
    }

    private Uri getData() {
        // Parsed on every call; the argument must hold the message URI as a string.
        String data = getArguments().getString(ARG_DATA);
        return Uri.parse(data);
    }
    
    /**
     * Runs on the InitTask background thread and writes the message fields that the UI methods
     * read. When no row is found the fields fall back to defaults: sender null, date now, folder
     * -1 and seen true, so markMessageSeen does nothing for a missing row.
     */
    private void loadData(boolean fullUpdate, Context ctx) {
        Cursor messageCursor = ctx.getContentResolver().query(
                getData(),
                COLUMNS,
                null,
                null,
                null);
        try {
            if (messageCursor != null && messageCursor.moveToFirst()) {
                messageFrom = messageCursor.getString(COLUMN_FROM);
                messageDate = new Date(messageCursor.getLong(COLUMN_MESSAGE_DATE));
                messageContactId = messageCursor.isNull(COLUMN_CONTACT_ID) ? -1 : messageCursor
                        .getLong(COLUMN_CONTACT_ID);
                messageContactLookup = messageCursor.getString(COLUMN_CONTACT_LOOKUP);
                messageContactName = messageCursor.getString(COLUMN_CONTACT_NAME);
                if (fullUpdate) {
                    // Only a full first-time load replaces the player's file name, so a
                    // content-change reload leaves the current audio alone.
                    player.setFilename(messageCursor.getString(COLUMN_FILE_NAME));
                }
                messageFolderId = messageCursor.isNull(COLUMN_FOLDER_ID) ? -1 : messageCursor
                        .getLong(COLUMN_FOLDER_ID);
                // The message counts as seen only when the column holds exactly 1.
                messageIsSeen = 1L == messageCursor.getLong(COLUMN_IS_SEEN);
                mimeType = messageCursor.getString(COLUMN_MIME_TYPE);
                msgId = messageCursor.getString(COLUMN_MESSAGE_ID);
            } else {
                messageFrom = null;
                messageDate = new Date();
                messageContactId = -1;
                messageContactLookup = null;
                messageContactName = null;
                if (fullUpdate) {
                    player.setFilename(null);
                }
                messageFolderId = -1;
                messageIsSeen = true;
                msgId = null;
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a column throws.
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
    }

    public long getMessageId() {
        // The id is the last path segment of the argument URI.
        return ContentUris.parseId(getData());
    }

    /**
     * Holds the fragment weakly so a pending load does not keep a destroyed fragment in memory;
     * the Cursor result type is always null here.
     */
    static class InitTask extends AsyncTask<Boolean, Void, Cursor> {
        private WeakReference<PlaybackFragment> playbackFragmentRef;
        boolean isFullUpdate;

        public InitTask(PlaybackFragment fragment) {
            this.playbackFragmentRef = new WeakReference<PlaybackFragment>(fragment);
        }

        @Override
        protected Cursor doInBackground(Boolean... params) {
            PlaybackFragment fragment = playbackFragmentRef.get();
            if (fragment != null) {
                isFullUpdate = params[0];
                // The file name is set only when this is a full update and the fragment has never
                // finished a load; isFullUpdate alone still decides the label refresh in
                // onPostExecute.
                fragment.loadData(isFullUpdate && fragment.isFirstInitialization, fragment.getActivity().getApplicationContext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            PlaybackFragment fragment = playbackFragmentRef.get();
            // isAdded guards every view update, because the fragment may have been detached while
            // the query ran.
            if (fragment != null && fragment.isAdded()) {
                if (isFullUpdate) {
                    fragment.updateMessageLabels();
                    fragment.updateContactButton();
                    fragment.loadPictureAsync();
                }
                // Clearing currentInitTask marks the load as done, so initTaskNeedsCancel reports
                // false afterwards.
                fragment.isFirstInitialization = false;
                fragment.currentInitTask = null;
                if (fragment.getSherlockActivity() != null) {
                    // Invalidating the menu makes onPrepareOptionsMenu re-run with the fields just
                    // loaded.
                    fragment.getSherlockActivity().invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * A content change on the message URI triggers a light reload (fullUpdate false): the fields
     * and menu refresh, labels and picture do not.
     */
    class UpdateOnContentChange extends ContentObserver {

        public UpdateOnContentChange(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (isAdded()) {
                loadAndInitializeData(false);
            }
        }
    }

    /**
     * Loads the contact photo off the main thread through DrawableCache, keyed by lookup and id.
     */
    static class ContactPictureLoader extends AsyncTask<Object, Void, Drawable> {
        private WeakReference<PlaybackFragment> playbackFragmentRef;

        public ContactPictureLoader(PlaybackFragment fragment) {
            this.playbackFragmentRef = new WeakReference<PlaybackFragment>(fragment);
        }

        @Override
        protected Drawable doInBackground(Object... params) {
            Drawable drawable = null;
            PlaybackFragment fragment = playbackFragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                long id = (Long) params[0];
                String lookup = (String) params[1];
                // look in cache so we don't skyrocket the memory
                String key = lookup + "_" + id;
                DrawableCache cache = DrawableCache.getInstance();
                drawable = cache.get(key);
                if (drawable == null) {
                    // not cached yet
                    drawable = ContactHelper.getPhoto(fragment.getActivity(), id, lookup);
                    if (drawable == null) {
                        // A missing photo is cached as the NULL_DRAWABLE sentinel so later loads
                        // skip the contact query; the sentinel is turned back into null below.
                        cache.put(key, DrawableCache.NULL_DRAWABLE);
                    } else {
                        cache.put(key, drawable);
                    }
                } else if (drawable == DrawableCache.NULL_DRAWABLE) {
                    drawable = null;
                }
                return drawable;
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            PlaybackFragment playbackFragment = playbackFragmentRef.get();
            // A null result leaves the picture already shown in place, and the fragment must still
            // be attached.
            if (result != null && playbackFragment != null && playbackFragment.isAdded()) {
                playbackFragment.polaroid.setImageDrawable(result);
            }
        }
    }

    /**
     * Confirms a delete; OK calls doDelete on the target fragment set by delete(), Cancel does
     * nothing.
     */
    public static final class ConfirmDeleteDialog extends DialogFragment {

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.playback_delete_title);
            b.setMessage(R.string.playback_delete_message);
            b.setIcon(R.drawable.ic_dialog_alert);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    ((PlaybackFragment) getTargetFragment()).doDelete();
                }
            });
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return b.create();
        }

        public void onDestroyView() {
            // For a retained dialog fragment the dismiss listener is cleared before the view goes
            // away, so tearing down the dialog does not dismiss the fragment itself.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setOnDismissListener(null);
            }
            super.onDestroyView();
        }
    }

    public static final class ErrorDialog extends DialogFragment {

        public static final String ERROR_MSG_ARG = "errMsg";

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The argument is a string resource id for the message, stored under ERROR_MSG_ARG.
            int errorMessage = getArguments().getInt(ERROR_MSG_ARG);
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.playback_error_title);
            b.setIcon(R.drawable.ic_dialog_alert);
            b.setMessage(errorMessage);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return b.create();
        }

        public void onDestroyView() {
            // Same retained-instance handling as in ConfirmDeleteDialog: the dismiss listener is
            // removed before the view is destroyed.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setOnDismissListener(null);
            }
            super.onDestroyView();
        }
    }
}
