/*
 * Posts error notifications whose tap opens ErrorDetailsActivity with the details text and up to
 * two action buttons. Every overload ends in the eleven-argument showError. Resource ids are
 * resolved to text, unused buttons are marked with -1, and missing flags default to 0. The final
 * method builds the notification and its PendingIntent and passes both, with the raw intent, to
 * ErrorStateManager. clearNotification cancels by the same notification id.
 */
package com.evtetor.vvm.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import nl.prirotor.vvm.R;

public final class NotificationHelper {

    private NotificationHelper() {
    }

    public static void showError(Context ctx, int errorTitleId, int errorDescriptionId, int errorDetailsId, int errorNotificationId,
            Intent actionIntent, int actionButtonTextId) {
        // Defaults the notification flags to 0.
        showError(ctx, errorTitleId, errorDescriptionId, errorDetailsId, errorNotificationId, actionIntent, actionButtonTextId, 0);
    }

    public static void showError(Context ctx, int errorTitleId, int errorDescriptionId, int errorDetailsId, int errorNotificationId,
            Intent actionIntent, int actionButtonTextId, int flags) {
        // Passes -1 for the button-one extra and for button two, so only button one is offered.
        showError(ctx, errorTitleId, errorDescriptionId, ctx.getString(errorDetailsId), errorNotificationId, actionIntent, actionButtonTextId,
                -1, -1, -1,
                flags);
    }

    public static void showError(Context ctx, int errorTitleId, int errorDescriptionId, int errorDetailsId, int errorNotificationId,
            Intent actionIntent, int actionButtonOneTextId, int actionButtonOneExtra, int actionButtonTwoTextId, int actionButtonTwoExtra) {
        showError(ctx, errorTitleId, errorDescriptionId, ctx.getString(errorDetailsId), errorNotificationId, actionIntent,
                actionButtonOneTextId, actionButtonOneExtra, actionButtonTwoTextId, actionButtonTwoExtra, 0);
    }

    /**
     * errorDetailsId here is already the details text, not an id. It goes under "error_text_id".
     */
    public static void showError(Context ctx, int errorTitleId, int errorDescriptionId, String errorDetailsId, int errorNotificationId,
            Intent actionIntent, int actionButtonOneTextId, int actionButtonOneExtra, int actionButtonTwoTextId, int actionButtonTwoExtra,
            int flags) {
        Resources res = ctx.getResources();
        final CharSequence tickerText = res.getString(errorTitleId);
        final long when = System.currentTimeMillis();
        final Notification notification = new Notification(R.drawable.stat_notify_error, tickerText, when);
        final CharSequence contentTitle = res.getString(errorTitleId);
        final CharSequence contentText = res.getString(errorDescriptionId);

        final Intent notificationIntent = new Intent(ctx, ErrorDetailsActivity.class);
        notificationIntent.putExtra("error_text_id", errorDetailsId);
        // Button extras are added only when there is an action intent, and each button only when
        // its text id is not -1.
        if (actionIntent != null) {
            notificationIntent.putExtra("INTENT_ACTION", actionIntent);
            if (actionButtonOneTextId != -1) {
                notificationIntent.putExtra("INTENT_ACTION_BUTTON_ONE_ID", actionButtonOneTextId);
                notificationIntent.putExtra("INTENT_ACTION_BUTTON_ONE_EXTRAS", actionButtonOneExtra);
            }
            if (actionButtonTwoTextId != -1) {
                notificationIntent.putExtra("INTENT_ACTION_BUTTON_TWO_ID", actionButtonTwoTextId);
                notificationIntent.putExtra("INTENT_ACTION_BUTTON_TWO_EXTRAS", actionButtonTwoExtra);
            }
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the notification id as the request code gives one PendingIntent per id.
        // FLAG_UPDATE_CURRENT replaces its extras when the same error is posted again.
        final PendingIntent contentIntent = PendingIntent.getActivity(ctx, errorNotificationId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);
        // Replaces all notification flags with the given value; 0 sets none.
        notification.flags = flags;
        ErrorStateManager.sendNotification(ctx, errorNotificationId, notification, notificationIntent);
    }

    public static void clearNotification(Context ctx, int errorNotificationId) {
        ErrorStateManager.cancel(ctx, errorNotificationId);
    }
}
