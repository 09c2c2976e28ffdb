/*
 * On any broadcast it receives, this receiver opens the login screen in forced mode if one of the
 * app's base activities is in the foreground. Otherwise it posts a notification that opens the
 * same screen. In both cases it then clears the stored session token in a bulk update of
 * ServerState. The notification uses REGISTER_NOTIFICATION_ID, which the login screen cancels when
 * it is created.
 */
package com.evtetor.vvm.prirotor.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtetor.vvm.ServerState;
import com.evtetor.vvm.ui.AbstractVvmFragmentActivity;
import com.evtetor.vvm.ui.AbstractVvmPreferenceActivity;

import nl.prirotor.vvm.R;

public class PrirotorRegisterReceiver extends BroadcastReceiver {
    
    public static final String ACTION_LOGIN_REQUIRED = "com.evtetor.vvm.prirotor.ui.ACTION_LOGIN_REQUIRED";
    
    public static final int REGISTER_NOTIFICATION_ID = 123456;

    @Override
    public void onReceive(Context context, Intent intent) {

	Intent forceLoginIntent = new Intent(context, PrirotorLoginActivity.class);
	forceLoginIntent.putExtra(PrirotorLoginActivity.EXTRA_FORCE_LOGIN, true);
	// NEW_TASK is needed because the activity is started from a receiver's context rather than
	// from an activity.
	forceLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	if (isAppInForeground(context)) {
	    context.startActivity(forceLoginIntent);
	} else {
	    NotificationManager systemNotificationService = (NotificationManager) context
		    .getSystemService(Context.NOTIFICATION_SERVICE);

	    String notificationTicker = context.getResources().getString(
		    R.string.register_notification_ticker);
	    Notification notification = new Notification(
		    android.R.drawable.stat_notify_error, notificationTicker,
		    System.currentTimeMillis());

	    String notificationTitle = context.getResources().getString(
		    R.string.register_notification_title);
	    String notificationText = context.getResources().getString(
		    R.string.register_notification_text);
	    // Tapping the notification starts the login screen with the force_login extra; the request
	    // code and the flags are both 0.
	    PendingIntent notificationIntent = PendingIntent.getActivity(
		    context, 0, forceLoginIntent,
		    0);

	    notification.setLatestEventInfo(context, notificationTitle,
		    notificationText, notificationIntent);

	    systemNotificationService.notify(REGISTER_NOTIFICATION_ID,
		    notification);
	}
	
	ServerState serverState = ServerState.createInstance(context);
	serverState.beginBulkUpdate();
	// The token is cleared after the screen or the notification is set up, whichever path ran.
	serverState.getPrirotorCredentials().setToken(null);
	serverState.endBulkUpdate();

    }
    
    private boolean isAppInForeground(Context context) {
	// The app counts as in the foreground if either base activity class reports it.
	return AbstractVvmPreferenceActivity.isAppInForeground()
		|| AbstractVvmFragmentActivity.isAppInForeground();
    }

}
