package com.evtetor.vvm.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import nl.prirotor.vvm.R;

/**
 * Class providing notification to status bar and home widget error state about
 * permanent notifications shown on status bar.
 */
public final class ErrorStateManager {
	
	/**
	 * Keys are ids of posted notifications that appear in error_list; the values are always null.
	 * The pool is static, so it lasts as long as the process.
	 */
	private static HashMap<Integer, Object> notificationErrorPool = new HashMap<Integer, Object>();
	
	private ErrorStateManager() {
		
	}
	/**
	 * Removes a notification and the represented error state if available
	 * 
	 * @param id of the notification which must be removed
	 */
	public static void cancel(Context context, int id) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
		// Removing an id that is not in the pool leaves it unchanged.
		notificationErrorPool.remove(id);
		
		// Once the last error is gone, the widget is told to refresh without an action intent.
		if (!hasCurrentlyErrors()) {
			Intent widgetIntent = new Intent("com.evtetor.vvm.ui.homewidget.ACTION_WIDGET_RECEIVER");
			context.getApplicationContext().sendBroadcast(widgetIntent);
		}
	}
	
	private static boolean isError(Context context, int id) {
		int[] errorList = context.getResources().getIntArray(R.array.error_list);
		
		if (errorList != null) {
			for (int error : errorList) {
				if (error == id)
					return true;
			}
		}
		return false;
	}
	/**
	 * Sends a notification to the notification manager and home widgets.
	 * If it is an error, the error state for home widgets is set to error.
	 * 
	 * @param context
	 * @param id
	 * @param notification
	 * @param intent Intent which is send to home widget
	 */
	public static void sendNotification(Context context, int id, Notification notification, Intent intent) {
		NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		notificationManager.notify(id, notification);		
		
		// Notifications not in error_list are still posted but never change the widget's error
		// state.
		if (isError(context, id)) {
			notificationErrorPool.put(id, null);
		}
		
		// send intent to widget to update the error state
		if (hasCurrentlyErrors()) {
			Intent widgetIntent = new Intent("com.evtetor.vvm.ui.homewidget.ACTION_WIDGET_RECEIVER");
			widgetIntent.putExtra(ErrorDetailsActivity.INTENT_ACTION, intent);
			context.getApplicationContext().sendBroadcast(widgetIntent);	
		}
		
		
	}
		
	public static boolean hasCurrentlyErrors() {
			return !notificationErrorPool.isEmpty();
	}
	
	public static boolean isErrorShown(int id) {
		return notificationErrorPool.containsKey(id);
	}
}
