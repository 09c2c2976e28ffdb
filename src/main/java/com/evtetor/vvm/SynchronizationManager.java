package com.evtetor.vvm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evtetor.vvm.conmonitor.ConnectionMonitor;
import com.evtetor.vvm.provider.Greetings;
import com.evtetor.vvm.provider.Messages;
import com.evtetor.vvm.service.MessageResultReceiver;
import com.evtetor.vvm.service.MessageService;
import com.evtetor.vvm.util.LowMemoryManager;

import java.util.ArrayList;

/**
 * This class manages synchronization requests. It defines what should be
 * synchronized taking into account the operations recommended by the calling
 * scenario and the already submitted sync requests.
 * 
 */
public class SynchronizationManager {
    private static final String TAG = "vvm";

    private static final String SYNCINFO_SHAREDPREF_NAME = "SYNCINFO";
    private static final String FLAGS_SHARED_PREFS_KEY = "FLAGS";

    /**
     * Bit layout of flags: the low nibble holds message sync bits, 0x00f0 upload bits and 0x0f00
     * greeting bits. Each single bit must stay inside its mask, because processRequestQueue tests
     * each masked nibble for equality with exactly one value.
     */
    private static final int SYNC_LOCAL = 0x0001;
    private static final int SYNC_NEW = 0x0002;

    /**
     * Combination of local and new message synchronization.
     */
    private static final int SYNC_FULL = SYNC_LOCAL | SYNC_NEW;

    private static final int SYNC_GREETINGS = 0x0100;

    private static final int SYNC_MESSAGES_BITS = 0x000f;
    private static final int UPLOAD_BITS = 0x00f0;
    private static final int SYNC_GREETINGS_BITS = 0x0f00;

    private static final int UPLOAD = 0x0010;

    static final int OBSERVE_MESSAGES = 1;
    static final int OBSERVE_UPLOADS = 2;
    static final int OBSERVE_GREETINGS = 3;

    /**
     * Lock object guarding flags, pendingFlags, messageIds and pendingRequestProcessor while
     * requests are added.
     */
    private final Object requestMutex = new int[0];

    private VoicemailApplicationContext app;

    private ArrayList<Long> messageIds;

    private AccessController accessController;

    private Handler handler;

    /**
     * This enumerates changed aspects; without it we can't know when it's safe
     * to clear out the flags (if we clear too early we will lose requests).
     * Thus we cannot safely clear out the flags used by the IMAPService until
     * it has notified us that the work is done.
     */
    private int flags;
    /**
     * Bits already handed to a posted PendingRequestProcessor. They are left out of later jobs
     * until completed() or clearPendingFlags() removes them. Only flags is persisted, so this
     * starts at zero after a restart.
     */
    private int pendingFlags;

    private Runnable pendingRequestProcessor;

    /**
     * 3 seconds. LOCAL_CHANGE_REQUEST_DELAY below is 2 minutes, so local edits wait longer before
     * a sync.
     */
    protected static final long DEFAULT_REQUEST_DELAY = 3 * 1000;

    protected static final long LOCAL_CHANGE_REQUEST_DELAY = 2 * 60 * 1000;

    private DatabaseObserver[] databaseObservers;

    /**
     * Call this method once you instantiate this object.
     * 
     * @param app that creates us.
     */
    public void onCreate(VoicemailApplicationContext app) {
        this.app = app;
        this.handler = new Handler(Looper.getMainLooper());
        this.messageIds = new ArrayList<Long>();
        this.accessController = (AccessController) app
                .getApplicationService(VoicemailApplicationContext.ACCESS_CONTROLLER);

        // Restores bits that were requested but never completed. They are not scheduled here; the
        // next addPendingRequest picks them up, because its mask is flags & ~pendingFlags.
        loadFlags();
        initDatabaseObservers();
    }

    private Runnable getPendingRequestProcessor(int flags) {
        return new PendingRequestProcessor(flags);
    }

    private void initDatabaseObservers() {
        databaseObservers = new DatabaseObserver[3];

        databaseObservers[0] = new DatabaseObserver(OBSERVE_MESSAGES);
        databaseObservers[1] = new DatabaseObserver(OBSERVE_UPLOADS);
        databaseObservers[2] = new DatabaseObserver(OBSERVE_GREETINGS);

        ContentResolver resolver = app.getContentResolver();

        resolver.registerContentObserver(Messages.CONTENT_PENDING_UPDATE_URI, false,
                databaseObservers[0]);

        resolver.registerContentObserver(Messages.UploadRequests.CONTENT_URI, false,
                databaseObservers[1]);

        resolver.registerContentObserver(Greetings.CONTENT_UPDATED_URI, false, databaseObservers[2]);
    }

    /**
     * Makes sure all references are released.
     */
    public void onDestroy() {
        // Requires onCreate to have run, since databaseObservers is set there.
        ContentResolver resolver = app.getContentResolver();
        for (int i = 0, len = databaseObservers.length; i < len; ++i) {
            resolver.unregisterContentObserver(databaseObservers[i]);
        }
    }

    /**
     * Add a message request.
     */
    public void externalSyncNotificationReceived() {
        if (accessController.isIMAPAllowed() && accessController.isSyncAllowed()) {
            addPendingRequest(SYNC_FULL, DEFAULT_REQUEST_DELAY);
            addPendingRequest(SYNC_GREETINGS, DEFAULT_REQUEST_DELAY);
        }
    }

    public void externalSyncNotificationReceived(long uid) {
        if (accessController.isIMAPAllowed() && accessController.isSyncAllowed()) {
            addPendingRequest(SYNC_NEW, DEFAULT_REQUEST_DELAY, uid);
        }
    }

    /**
     * Add a greeting request.
     */
    public void externalGreetingSyncNotificationReceived() {
        if (accessController.isIMAPAllowed() && accessController.isSyncAllowed()) {
            addPendingRequest(SYNC_GREETINGS, DEFAULT_REQUEST_DELAY);
        }
    }

    /**
     * Processes pending requests immediately.
     */
    public void processPendingRequestsImmediately() {
        // Runs every request that is not completed yet, also those whose processor already ran
        // without a network.
        handler.post(getPendingRequestProcessor(this.flags));
    }

    /**
     * Schedules an upload if there are pending upload requests.
     */
    void uploadTableChanged() {
        Cursor c = null;
        try {
            ContentResolver resolver = app.getContentResolver();
            c = resolver.query(Messages.UploadRequests.CONTENT_URI, null, null, null, null);
            if (c.getCount() > 0) {
                addPendingRequest(UPLOAD, 0L); // no delay!
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    void addPendingRequest(int flag, long delay) {
        this.addPendingRequest(flag, delay, -1);
    }

    /**
     * Add a pending request to to the request queue. Automatically starts
     * processing the queue if no previous request was posted.
     * 
     * @param flag request type
     * @param delay delay before processing in milliseconds
     * @param id message id, or -1 if none
     */
    void addPendingRequest(int flag, long delay, long id) {
        // Only these five single values are accepted. Any other combination, such as SYNC_LOCAL |
        // UPLOAD, is logged and dropped.
        switch (flag) {
        case SYNC_LOCAL:
        case SYNC_NEW:
        case SYNC_FULL:
        case UPLOAD:
        case SYNC_GREETINGS:
            synchronized (requestMutex) {
                // set bits
                this.flags |= flag;
                // the pendingFlags prevent scheduling new jobs when pending
                // jobs
                // are not yet finished (they also need to be cleared after
                // completition)

                if (id != -1) {
                    this.messageIds.add(id);
                }

                // The mask is taken after flags gains the new bit but before pendingFlags does.
                // The new bit is therefore included and bits of earlier jobs are excluded.
                // Example: flags 0x0001 and pending 0x0001; adding SYNC_NEW gives flags 0x0003 and
                // mask 0x0003 & ~0x0001 = 0x0002, so only SYNC_NEW runs. Earlier posted runnables
                // are not removed and still run with their own masks.
                this.pendingRequestProcessor = this.getPendingRequestProcessor(this.flags
                        & ~this.pendingFlags);

                // now set bits of submitted job
                boolean posted = handler.postDelayed(pendingRequestProcessor, delay);
                if (!posted) {
                    Log.e(TAG, "SynchronizationManager failed to post service request!");
                }

                // Re-adding a bit that is already pending yields a job without it. If the mask
                // ends up 0, processRequestQueue derives no action and resets pendingFlags.
                this.pendingFlags |= flag;
            }

            // truly schedule immediate persistence
            persistFlags();
            break;
        default:
            Log.w(TAG, "SynchronizationManager: wrong request type: " + flag);
            break;
        }
    }

    private void clearPendingFlags() {
        pendingFlags = 0;
    }

    /**
     * Process all submitted requests
     */
    void processRequestQueue(int flagsMask) {
        // Without IMAP, pending bits are dropped but flags stay set, so the next addPendingRequest
        // resubmits them.
        if (!this.accessController.isIMAPAllowed()) {
            // IMAP is forbidden
            clearPendingFlags();
        } else {
            final ConnectionMonitor monitor = (ConnectionMonitor) app
                    .getApplicationService(VoicemailApplicationContext.CONNECTION_MONITOR);
            // not roaming: clear a previous roaming status
            if (!monitor.isRoaming()) {
                monitor.userIsNotRoaming();
                app.sendBroadcast(new Intent("com.evtetor.vvm.intent.action.CLEAR_ROAMING_STATUS"));
            }
            // inform GUI of connection status
            app.sendBroadcast(new Intent("com.evtetor.vvm.intent.action.CONNECTION_STATUS"));

            // start IMAPService if available otherwise keep queue intact
            if (!monitor.isSuitableNetworkConnected()) {
                // Nothing is cleared on this path: pendingFlags and messageIds stay as they are.
                Log.d(TAG, "No suitable networks available. Trying later.");
            } else {
                // check storage space
                LowMemoryManager.handleMemorySpace(app);

                // always pick up the messageIds to avoid accumulation
                // of messageIds which can occur when IMAPService is delayed
                long[] params = null;
                // Ids are drained even when no message action results, and are passed only to the
                // message action.
                synchronized (requestMutex) {
                    if (!this.messageIds.isEmpty()) {
                        params = new long[this.messageIds.size()];
                        for (int i = 0, len = this.messageIds.size(); i < len; ++i) {
                            params[i] = this.messageIds.get(i);
                        }
                    }
                    this.messageIds.clear();
                }

                int messageAction = -1;
                int greetingAction = -1;
                int uploadAction = -1;

                // Because of the equality tests, any other mix of bits within a nibble yields no
                // action. These action codes must match the cases in completed().
                int syncMessageFlag = flagsMask & SYNC_MESSAGES_BITS;
                // TODO: check whether we really have to start sync service
                if (syncMessageFlag == SYNC_FULL) {
                    messageAction = MessageService.ACTION_SYNC_FULL;
                } else if (syncMessageFlag == SYNC_LOCAL) {
                    messageAction = MessageService.ACTION_SYNC_LOCAL_CHANGES;
                } else if (syncMessageFlag == SYNC_NEW) {
                    messageAction = MessageService.ACTION_SYNC_NEW_MESSAGES;
                }

                if ((flagsMask & SYNC_GREETINGS_BITS) == SYNC_GREETINGS) {
                    greetingAction = MessageService.ACTION_SYNC_GREETINGS;
                }

                if ((flagsMask & UPLOAD_BITS) == UPLOAD) {
                    uploadAction = MessageService.ACTION_UPLOAD_GREETING;
                }

                startServiceIfRequired(messageAction, params, monitor);
                startServiceIfRequired(greetingAction, null, monitor);
                startServiceIfRequired(uploadAction, null, monitor);

                // pendingFlags are reset only when no action was derived. A derived action that
                // startServiceIfRequired does not start leaves its bits pending.
                if (messageAction == -1 && greetingAction == -1 && uploadAction == -1) {
                    clearPendingFlags();
                }
            }
        }
    }

    /**
     * Call this at the end of processing the queue, to make sure we can
     * schedule new requests.
     * 
     * @param action code
     */
    public void completed(int action) {
        // Called with the code a job was started with. It removes that job's bits from both flags
        // and pendingFlags so they can be scheduled again, then persists.
        switch (action) {
        case MessageService.ACTION_SYNC_FULL:
            // A full sync clears the message bits; greeting and upload requests stay until their own
            // jobs complete.
            this.flags &= ~SYNC_MESSAGES_BITS;
            this.pendingFlags &= ~SYNC_MESSAGES_BITS;
            break;
        case MessageService.ACTION_SYNC_LOCAL_CHANGES:
            this.flags &= ~SYNC_LOCAL;
            this.pendingFlags &= ~SYNC_LOCAL;
            break;
        case MessageService.ACTION_SYNC_NEW_MESSAGES:
            this.flags &= ~SYNC_NEW;
            this.pendingFlags &= ~SYNC_NEW;
            break;
        case MessageService.ACTION_SYNC_GREETINGS:
            this.flags &= ~SYNC_GREETINGS_BITS;
            this.pendingFlags &= ~SYNC_GREETINGS_BITS;
            break;
        case MessageService.ACTION_UPLOAD_GREETING:
            this.flags &= ~UPLOAD_BITS;
            this.pendingFlags &= ~UPLOAD_BITS;
            break;
        default:
            Log.w(TAG, "Don't know action " + action + " in SynchronizationManager#completed");
            break;
        }

        persistFlags();
    }

    /**
     * Starts the {@link MessageService} if required
     * 
     * @param action to be started.
     * @param params additional parameters for the action
     */
    private void startServiceIfRequired(int action, long[] params, ConnectionMonitor monitor) {
        final ServerState.PrirotorCredentials prirotorCredentials = ServerState.getInstance()
                .getPrirotorCredentials();

        // Each started service gets its own result receiver on the main looper, so its callbacks
        // run on the main thread.
        if (action != -1 && prirotorCredentials.hasValidConfiguration()) {
            Intent intent = MessageService.createIntent(
                    this.app,
                    action,
                    params,
                    new SynchronizationResultReceiver(new Handler(Looper.getMainLooper())));

            this.app.startService(intent);
        } else {
            Log.d(TAG, "IMAPService not started.");
        }
    }

    private void persistFlags() {
        final SharedPreferences prefs = app.getSharedPreferences(SYNCINFO_SHAREDPREF_NAME,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(FLAGS_SHARED_PREFS_KEY, this.flags);
        // commit() writes synchronously, so the flags are stored before this returns.
        editor.commit();
    }

    private void loadFlags() {
        final SharedPreferences prefs = app.getSharedPreferences(SYNCINFO_SHAREDPREF_NAME,
                Context.MODE_PRIVATE);

        flags = prefs.getInt(FLAGS_SHARED_PREFS_KEY, 0);
    }

    private class PendingRequestProcessor implements Runnable {
        private int flags;

        /**
         * The mask is fixed when the job is built; later requests do not change it.
         */
        public PendingRequestProcessor(int flags) {
            this.flags = flags;
        }

        @Override
        public void run() {
            processRequestQueue(this.flags);
        }
    }

    private class SynchronizationResultReceiver extends MessageResultReceiver {

        public SynchronizationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onFailure(int errorCode) {
            super.onFailure(errorCode);

            String reason = null;

            // The details are null when the result has no extras or no "REASON" entry.
            if (getExtras() != null) {
                reason = getExtras().getString("REASON");
            }

            app.sendBroadcast(new Intent(SynchronizationManager.ACTION_SYNC_ERROR).putExtra(
                    EXTRA_SYNC_ERROR_REASON, errorCode).putExtra(EXTRA_SYNC_ERROR_DETAILS, reason));
        }

        @Override
        protected void onSuccess() {
            super.onSuccess();
            // clear previous error
            app.sendBroadcast(new Intent(SynchronizationManager.ACTION_CLEAR_SYNC_ERROR));

            // A license check is started after every successful result.
            LicenseManager.doLicenseCheckAsync(app, true);
        }
    };

    private class DatabaseObserver extends ContentObserver {
        private final int what;

        public DatabaseObserver(int what) {
            // The main-looper handler makes onChange run on the main thread.
            super(handler);
            this.what = what;
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "Database change detected change for " + this);

            switch (what) {
            case OBSERVE_MESSAGES:
                // Local message changes wait 2 minutes. Greeting changes go through the access
                // checks in externalGreetingSyncNotificationReceived.
                addPendingRequest(SYNC_LOCAL, LOCAL_CHANGE_REQUEST_DELAY);
                break;
            case OBSERVE_UPLOADS:
                uploadTableChanged();
                break;
            case OBSERVE_GREETINGS:
                externalGreetingSyncNotificationReceived();
                break;
            default:
                Log.w(TAG, "unknown case " + what);
            }

        }

        /**
         * Used by the log line in onChange; an unknown code prints "error".
         */
        public String toString() {
            String str = "error";
            switch (what) {
            case OBSERVE_MESSAGES:
                str = "messages";
                break;
            case OBSERVE_UPLOADS:
                str = "uploads";
                break;
            case OBSERVE_GREETINGS:
                str = "greetings";
                break;
            }

            return str;
        }
    }

    public static final String ACTION_SYNC_ERROR = "com.evtetor.vvm.sync.SYNC_ERROR";

    public static final String ACTION_CLEAR_SYNC_ERROR = "com.evtetor.vvm.sync.CLEAR_SYNC_ERROR";

    public static final String EXTRA_SYNC_ERROR_REASON = "extra_sync_error_reason";

    public static final String EXTRA_SYNC_ERROR_DETAILS = "extra_sync_error_details";
}
