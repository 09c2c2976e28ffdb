/*
 * Base for SMS handlers that stores the application context and looks up four shared services
 * once, in onCreate. Subclasses may use the protected fields only after onCreate has run, because
 * they stay null until then.
 */
package com.evtetor.vvm.sms;

import com.evtetor.vvm.AccessController;
import com.evtetor.vvm.AccountStateManager;
import com.evtetor.vvm.SynchronizationManager;
import com.evtetor.vvm.VoicemailApplicationContext;
import com.evtetor.vvm.conmonitor.ConnectionMonitor;

public abstract class AbstractSmsHandler implements SmsHandler {
	
	protected static final String TAG = "vvm";
	
	protected VoicemailApplicationContext app;
	protected SynchronizationManager syncManager;
	protected AccessController accessController;
	protected AccountStateManager accountState;
	protected ConnectionMonitor connectionMonitor;
    
	@Override
    public void onCreate(VoicemailApplicationContext app) {
	    this.app = app;
	    // Each service is fetched by its string key and cast, so a key bound to an object of
	    // another type fails here with a ClassCastException.
	    syncManager = (SynchronizationManager) app.getApplicationService("synchronization_manager");
	    accessController = (AccessController) app.getApplicationService("access_controller");
	    accountState = (AccountStateManager) app.getApplicationService("account_state_manager");
		connectionMonitor = (ConnectionMonitor) app.getApplicationService("connection_monitor");
    }
	
}
