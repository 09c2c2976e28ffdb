package com.evtetor.vvm.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import nl.prirotor.vvm.R;

/**
 * Notifies the user when new messages have been downloaded.
 */
public class SyncNotificationManager {
    public static final String EXTRA_VIEW_FILTER = "view_filter";
	protected NotificationManager notificationManager;
	protected Resources resources;
	protected Context context;
	
	/**
	 * The notification ID used when a new message has been downloaded.
	 */
	public static final int NEW_MESSAGE_NOTIFICATION = 0x89;
	/**
     * The key used to store the error text in the bundle.
     */
    public static final String ERROR_TEXT = "errorText";

	/**
	 * Creates a new SyncNotificationManager.
	 * @param context The application context.
	 */
	public SyncNotificationManager(Context context) {
		this.resources = context.getResources();
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Handles notifying the user of new messages.
	 * @param amountOfMessages The number of new messages.
	 * @param uri The URI of the new message, used when there is exactly one.
	 */
	public void onNewMessage(int amountOfMessages, Uri uri) {
		// Only notify when flag is turned on
		if (amountOfMessages > 0 && resources.getBoolean(R.bool.notify_on_new_downloaded_messages) ) {
			
			// The count is passed twice: once to pick the plural form and once as the format
			// argument.
			final String text = resources.getQuantityString(R.plurals.new_message_notification, amountOfMessages, amountOfMessages);
			final int icon = R.drawable.icon_voicemail;
			final long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, text, when);
			// Auto-cancel removes the notification when the user taps it.
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

			
			// A stored sound URI replaces the system default sound. Without one, DEFAULT_SOUND is
			// used.
			SharedPreferences prefs = context.getSharedPreferences("user_settings_prefs", Context.MODE_PRIVATE);
	        String notificationSound = prefs.getString("user_settings_sound_notification", null);

	        if (notificationSound != null) {
	        	notification.sound = Uri.parse(notificationSound);
	        } else {
	        	notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
	        }
	        
			Intent notificationIntent;
			
			// Exactly one message opens its playback directly, so uri must be non-null here. More
			// than one opens the message list instead.
			if (amountOfMessages == 1) {
				notificationIntent = new Intent("com.evtetor.vvm.intent.action.VIEW_PLAYBACK");
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The message id is the uri's last path segment and is used unquoted in the filter
				// expression. Autoplay defaults to true when unset.
				final String messageId = uri.getLastPathSegment();
				notificationIntent.putExtra(EXTRA_VIEW_FILTER, "MESSAGE._ID = " + messageId);
				notificationIntent.setData(uri);
				//Only play message if this feature is enabled
			    notificationIntent.putExtra("extra_playback_autostart", 
			    		prefs.getBoolean("user_settings_autoplay", true));
			} else {
				notificationIntent = new Intent("com.evtetor.vvm.intent.action.VIEW_MESSAGE_LIST");
			}
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notification.setLatestEventInfo(context, resources.getString(R.string.app_name), text, contentIntent);

			// A fixed id means each new notification replaces the previous one rather than adding
			// another.
			notificationManager.notify(NEW_MESSAGE_NOTIFICATION, notification);
		}
	}
	
}
