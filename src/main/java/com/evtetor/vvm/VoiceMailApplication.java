package com.evtetor.vvm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evtetor.vvm.bluetooth.A2DPDetector;
import com.evtetor.vvm.conmonitor.ConnectionMonitor;
import com.evtetor.vvm.contacts.ContactHelper;
import com.evtetor.vvm.contacts.ContactsContentObserver;
import com.evtetor.vvm.contacts.UpdateMessageContactsService;
import com.evtetor.vvm.provider.Greetings;
import com.evtetor.vvm.provider.Messages;
import com.evtetor.vvm.sms.SmsHandler;
import com.evtetor.vvm.ui.PlaybackOptions;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import nl.prirotor.vvm.R;

/**
 * This is the application context for the Voicemail application. Instances of
 * this class are used to initialize singletons.
 * <p>
 * In order to properly initialize all singletons used in the application a
 * managed application context as provided by this class has to be used because
 * it provides a consistent life cycle.
 * 
 */
public class VoiceMailApplication extends VoicemailApplicationContext implements SimEventListener {
    private static final String TAG = "vvm";

    private SynchronizationManager syncManager;

    private AccountStateManager accountState;

    private AccessController accessController;

    private LicenseManager licenseManager;

    private ContactsContentObserver contactsObserver;

    private ConnectionMonitor conMonitor;

    private ServerState serverState;

    private SmsHandler smsHandler;

    private static final String IS_WIDGED_ENABLED = "com.evtetor.vvm.isWidgetEnabled";

    private static final String APP_ID = "YOUR_HOCKEYAPP_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered first so that crashes during the rest of the setup are reported.
        this.checkForCrashes();

        // Must exist before any sync starts, because startServiceIfRequired reads
        // ServerState.getInstance().
        this.serverState = ServerState.createInstance(this);

        this.accountState = new AccountStateManager();

        this.smsHandler = (SmsHandler) createInstance(R.string.sms_handler_class);

        // All collaborators are constructed before any onCreate call below. Lookups through
        // getApplicationService would otherwise return null.
        this.syncManager = new SynchronizationManager();

        this.conMonitor = new ConnectionMonitor(this);

        this.accessController = new AccessController();

        this.licenseManager = new LicenseManager(this);

        // initialize managed singletons
        smsHandler.onCreate(this);
        // syncManager.onCreate only stores the access controller reference, so it may run before
        // accessController.onCreate. The first query is the isIMAPAllowed check below.
        syncManager.onCreate(this);
        accessController.onCreate(this);
        accountState.onCreate(this);

        // start initial synchronization
        if (this.accessController.isIMAPAllowed()) {
            syncManager.externalSyncNotificationReceived();
        }

        // add missing contact infos to messages
        final Intent updateContactInfoIntent = new Intent(this, UpdateMessageContactsService.class);
        startService(updateContactInfoIntent);

        // new Handler() binds to the main looper, because onCreate runs on the main thread.
        contactsObserver = new ContactsContentObserver(this, new Handler());
        ContactHelper.registerContactsContentObserver(this, contactsObserver);

        // react to phone state changes during playback
        PlaybackOptions.createInstance(getApplicationContext());
        PlaybackOptions.registerOnPhoneState(getApplicationContext());

        A2DPDetector.startFakingIfNecessary(getApplicationContext());

        setStrictMode();
    }

    public void reActivateService() {
        // States UNKNOWN, PROVISIONED and UNDEFINED lead to an SMS. Which SMS is sent depends on
        // user_can_activate_deactivate.
        if (accountState.getState() == AccountStateManager.UNKNOWN
                || accountState.getState() == AccountStateManager.PROVISIONED
                || accountState.getState() == AccountStateManager.UNDEFINED) {
            if (getResources().getBoolean(R.bool.user_can_activate_deactivate)) {
                smsHandler.sendActivationSmsForced(null, false);
            } else {
                smsHandler.sendStatusSmsForced(null);
            }
        }
    }

    @Override
    public void onTerminate() {
        // onTerminate is not called on production devices, so this cleanup only runs in emulated
        // environments.
        super.onTerminate();

        A2DPDetector.stopFaking();

        getContentResolver().unregisterContentObserver(contactsObserver);
        PlaybackOptions.unregisterOnPhoneState(getApplicationContext());

        accessController.onDestroy();
        syncManager.onDestroy();
    }

    @Override
    public void onSimAvailable() {
        // SIM may have changed so we need to check
        if (this.accessController.isIMAPAllowed()) {
            this.syncManager.externalSyncNotificationReceived();
        } else {
            // maybe we cannot send (yet), let's try
            reActivateService();
        }

    }

    @Override
    public void onSimChange() {
        this.licenseManager.onSimChange();

        this.serverState.onSimChange();

        // reset account state on sim change
        this.accountState.setState(AccountStateManager.UNDEFINED);
        this.accountState.resetSubscriberId();

        // unblock the client as we may have a different service now
        this.accessController.unblockClient();

        // clear messages and greetings (just in case account is of same
        // user)
        if (this.getResources().getBoolean(R.bool.deleteSavedMessagesOnSimChange)) {
            // delete everything
            getContentResolver().delete(Messages.CONTENT_URI, null, null);
        } else {
            // just delete the cached messages but leave the saved messages untouched
            getContentResolver().delete(Messages.CONTENT_URI, "folder_id IS NULL", null);
        }
        // Greetings are always removed, whatever deleteSavedMessagesOnSimChange says.
        getContentResolver().delete(Greetings.CONTENT_URI, null, null);

        reActivateService();

    }

    @Override
    public SimEventListener getSimEventListener() {
        return this;
    }

    @Override
    protected AccountStateManager getAccountStateManager() {
        return this.accountState;
    }

    @Override
    protected SmsHandler getSmsHandler() {
        return smsHandler;
    }

    @Override
    protected SynchronizationManager getSynchronizationManager() {
        return this.syncManager;
    }

    @Override
    protected ConnectionMonitor getConnectionMonitor() {
        return this.conMonitor;
    }

    @Override
    protected AccessController getAccessController() {
        return this.accessController;
    }

    /**
     * Synchronized together with setWidgetIsEnabled; that setter uses commit(), which writes
     * synchronously.
     */
    public synchronized boolean isWidgetEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(IS_WIDGED_ENABLED,
                false);
    }

    public synchronized void setWidgetIsEnabled(boolean widgetIsEnabled) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(IS_WIDGED_ENABLED, widgetIsEnabled).commit();
    }

    /**
     * Use this method to obtain the license manager instance.
     * 
     * @return the license manager
     */
    @Override
    protected LicenseManager getLicenseManager() {
        return this.licenseManager;
    }

    /**
     * Creates a new instance of a class whose name is obtained via a resource
     * id.
     * 
     * @param classnameId resource identifier
     * @return new instance of that type
     * @throws Error if the class cannot be instantiated
     */
    private Object createInstance(int classnameId) {
        // The resource must name a class with a public no-argument constructor. Any failure
        // becomes an Error, which aborts onCreate.
        final String classname = getResources().getString(classnameId);
        try {
            final Class<?> clazz = Class.forName(classname);
            return clazz.newInstance();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to create class: " + classname + " (0x"
                    + Integer.toHexString(classnameId) + ")", ex);
            throw new Error(ex);
        }
    }

    /**
     * Obtain the home button identifier set in the configuration.
     * 
     * @return an identifier (dynamic, don't assume this to be constant!)
     */
    public static int getStaticAndroidHomeId(Context context) {
        // Read from resources on every call, not cached.
        return context.getResources().getInteger(R.integer.android_R_home_id);
    }

    /**
     * Reads the SDK level; strict mode is not enabled.
     */
    private void setStrictMode() {
        Integer.parseInt(Build.VERSION.SDK);
    }

    private void checkForCrashes() {
        CrashManager.register(this, APP_ID, new CrashManagerListener() {
            @Override
            public boolean onCrashesFound() {
                return true;
            }
        });
    }

}
