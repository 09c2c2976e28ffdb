package com.evtetor.vvm;

import android.app.Application;

/**
 * All classes that are used interact with each other in the voicemail
 * application can acquire references to their collaborators by using
 * {@link Application#getApplicationContext()}.
 * <p>
 * Implement objects need to have a lifecycle that is in sync with the
 * application lifecycle managed by Android.
 * 
 */
public abstract class VoicemailApplicationContext extends Application {
    public static final String SYNCHRONIZATION_MANAGER = "synchronization_manager";

    public static final String ACCESS_CONTROLLER = "access_controller";

    public static final String SMS_HANDLER = "sms_handler";

    public static final String ACCOUNT_STATE_MANAGER = "account_state_manager";

    public static final String CONNECTION_MONITOR = "connection_monitor";

    public static final String LICENSE_MANAGER = "license_manager";

    /**
     * Looks up a collaborator by one of the name constants above; an unknown name returns null.
     * Callers cast the result, so the name must match the type they expect. A getter may also
     * return null if it is called before the subclass has created that collaborator.
     */
    public Object getApplicationService(String serviceName) {
        if (SYNCHRONIZATION_MANAGER.equals(serviceName)) {
            return getSynchronizationManager();
        }
        if (ACCESS_CONTROLLER.equals(serviceName)) {
            return getAccessController();
        }

        if (SMS_HANDLER.equals(serviceName)) {
            return getSmsHandler();
        }

        if (ACCOUNT_STATE_MANAGER.equals(serviceName)) {
            return getAccountStateManager();
        }

        if (CONNECTION_MONITOR.equals(serviceName)) {
            return getConnectionMonitor();
        }

        if (LICENSE_MANAGER.equals(serviceName)) {
            return getLicenseManager();
        }
        // requested service not found
        return null;
    }

    protected abstract Object getSynchronizationManager();

    protected abstract Object getAccessController();

    protected abstract Object getSmsHandler();

    protected abstract Object getAccountStateManager();

    protected abstract Object getConnectionMonitor();

    protected abstract Object getLicenseManager();

    public abstract SimEventListener getSimEventListener();
}
