package com.evtetor.vvm.ui.homewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.evtetor.vvm.VoiceMailApplication;
import com.evtetor.vvm.provider.Messages;
import com.evtetor.vvm.ui.ErrorStateManager;
import com.evtetor.vvm.ui.MessagesListActivity;
import com.evtetor.vvm.ui.PlaybackActivity;
import android.os.AsyncTask;
import com.evtetor.vvm.util.ConcurrencyUtil;

import nl.prirotor.vvm.R;

/**
 * This is the class which specifies the home screen widget. The widget
 * registers to the database and will act any time the database changes.
 */
public class VoiceMailWidgetProvider extends AppWidgetProvider {
  private static final String TAG = "vvm";

  public static final String ACTION_WIDGET_RECEIVER = "com.evtetor.vvm.ui.homewidget.ACTION_WIDGET_RECEIVER";
  private static final String[] MESSAGE_COLUMNS = new String[] { "_id", "is_seen" };
  private static AsyncTask updateWidgetViewTask;

  // Static: the system makes a new provider for each broadcast, and the one observer stays
  // registered across them.
  private static DatabaseObserver observer;
  private static ContentResolver resolver;

  private VoiceMailApplication getApplication(Context context) {
    assert context != null : "The parameter \"context\" must not be null";
    return (VoiceMailApplication) context.getApplicationContext();
  }

  @Override
  public void onDisabled(Context context) {
    if (updateWidgetViewTask != null) {
      updateWidgetViewTask.cancel(true);
    }

    // The last widget has been removed
    removeContentObserver();
    getApplication(context).setWidgetIsEnabled(false);
    super.onDisabled(context);
  }

  /**
   * Handles the widget update action, which the database observer sends any
   * time the observed messages change. The intent may carry an optional
   * "INTENT_ACTION" extra with the intent to be started when the widget is
   * clicked in the error state. All other actions are passed on to the super
   * class.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    if (ACTION_WIDGET_RECEIVER.equals(intent.getAction())) {
      if (getApplication(context).isWidgetEnabled() == true) {
        boolean isVoicemailError = ErrorStateManager.hasCurrentlyErrors();
        Intent receiverIntent = (Intent) intent.getParcelableExtra("INTENT_ACTION");

        updateWidgetView(context, isVoicemailError, receiverIntent);
      }
    } else {
      super.onReceive(context, intent);
    }
  }

  private void prepareContentResolver(Context context) {

    if (resolver == null) {

      // Listen for real time changes to the content provider.
      resolver = context.getContentResolver();
      observer = new DatabaseObserver(new Handler(Looper.getMainLooper()), context);
      resolver.registerContentObserver(Messages.CONTENT_SUMMARY_URI, true, observer);
    }
  }

  @Override
  public void onEnabled(Context context) {
    if (context == null) {
      Log.e(TAG, "Parameter \"context\" must not be null");
      throw new IllegalArgumentException("Parameter \"context\" must not be null");
    }

    // The first widget has been created
    getApplication(context).setWidgetIsEnabled(true);
    super.onEnabled(context);
  }

  private void removeContentObserver() {
    if (resolver != null) {
      resolver.unregisterContentObserver(observer);
      resolver = null;
    }
  }

  /**
   * Gets the image and string of the widget, updating the actions performed on
   * clicking the image.
   * 
   * @param context
   *          Context of the widget being updated
   * @param isVoicemailError
   *          Flag for whether a voicemail error has occurred
   * @param receiverIntent
   *          Intent containing action to be taken on widget click
   */
  private void updateWidgetView(final Context context, final boolean isVoicemailError, final Intent receiverIntent) {
    if (updateWidgetViewTask != null) {
      updateWidgetViewTask.cancel(true);
    }
    updateWidgetViewTask = new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        updateWidgetViewInternal(context, isVoicemailError, receiverIntent);
        return null;
      }
    }.executeOnExecutor(ConcurrencyUtil.getExecutor());
  }

  private void updateWidgetViewInternal(Context context, boolean isVoicemailError, Intent receiverIntent) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.simple_widget_layout);

    prepareContentResolver(context);

    PendingIntent receiverPendingIntent;
    if (isVoicemailError) {
      // Set the widget view to show the warning sign
      views.setViewVisibility(R.id.widget_new_msg, View.GONE);
      views.setViewVisibility(R.id.widget_no_msg, View.VISIBLE);
      views.setImageViewResource(R.id.widget_no_msg, R.drawable.ic_vvm_warning);

      if (receiverIntent == null) {
        // Set intent to start voicemail activity
        receiverIntent = new Intent(context, MessagesListActivity.class);
      }

      receiverIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      receiverPendingIntent = PendingIntent.getActivity(context, 0, receiverIntent, 0);

      // Add on click behavior to the warning icon which was set above
      views.setOnClickPendingIntent(R.id.widget_no_msg, receiverPendingIntent);

    } else {
      int numOfMsg = getNumberOfNewMessages(context);
      if (getNumberOfNewMessages(context) > 0) {
        views.setViewVisibility(R.id.widget_new_msg, View.VISIBLE);
        views.setViewVisibility(R.id.widget_no_msg, View.GONE);

        String text = numOfMsg + "";
        if (text.length() > 1) {
          text = "!";
        }
        views.setTextViewText(R.id.widget_new_msg, text);

        // Set an intent to open Messages
        Intent targetIntent;
        if (numOfMsg == 1) {
          // Open the latest message directly and pass its view filter to the playback
          targetIntent = new Intent(context, PlaybackActivity.class);
          String filter;
          Cursor c = null;
          try {
            c = resolver.query(Messages.CONTENT_SUMMARY_URI, MESSAGE_COLUMNS, "IS_SEEN=0", null,
                "msg_date DESC");
            if (c.moveToFirst()) {
              targetIntent.setData(ContentUris.withAppendedId(Messages.CONTENT_SUMMARY_URI, c.getLong(0)));
            }
            filter = buildFilterString(c).toString();
          } finally {
            if (c != null) {
              c.close();
            }
          }
          targetIntent.putExtra("view_filter", filter);
        } else {
          targetIntent = new Intent(context, MessagesListActivity.class);
        }

        targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        receiverPendingIntent = PendingIntent.getActivity(context, 0, targetIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_new_msg, receiverPendingIntent);

      } else {
        // There are no new messages
        views.setViewVisibility(R.id.widget_new_msg, View.GONE);
        views.setViewVisibility(R.id.widget_no_msg, View.VISIBLE);

        Intent targetIntent = new Intent(context, MessagesListActivity.class);
        receiverPendingIntent = PendingIntent.getActivity(context, 0, targetIntent, 0);
        views.setOnClickPendingIntent(R.id.widget_no_msg, receiverPendingIntent);
        views.setImageViewResource(R.id.widget_no_msg, R.drawable.ic_vvm_no_new_voicemails);
      }
    }

    // Apply the update changes to the widget view
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    ComponentName thisWidget = new ComponentName(context, VoiceMailWidgetProvider.class);
    manager.updateAppWidget(thisWidget, views);
  }

  private StringBuilder buildFilterString(Cursor c) {
    final StringBuilder filter = new StringBuilder();
    c.moveToFirst();
    int idCol = c.getColumnIndexOrThrow("_id");
    for (int i = 0; i < c.getCount(); i++) {
      if (i > 0) {
        filter.append(" AND ");
      }
      filter.append("MESSAGE._ID=");
      filter.append(c.getLong(idCol));
      filter.append(' ');
    }
    return filter;
  }

  private int getNumberOfNewMessages(Context context) {
    Cursor c = null;
    int number = 0;
    try {
      c = resolver.query(Messages.CONTENT_SUMMARY_URI, MESSAGE_COLUMNS, "IS_SEEN=0", null,
          "msg_date DESC");
      if (c != null) {
        number = c.getCount();
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return number;
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    if (getApplication(context).isWidgetEnabled() == true) {
      updateWidgetView(context, ErrorStateManager.hasCurrentlyErrors(), null);
    }
  }

  /**
   * This private class implements the database observer used above.
   */
  private class DatabaseObserver extends ContentObserver {
    Context context;

    /**
     * Constructor
     * 
     * @param handler
     *          Handler on which changes are delivered
     * @param context
     *          Context used to update the widget
     */
    public DatabaseObserver(Handler handler, Context context) {
      super(handler);
      this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
      Intent intent = new Intent(VoiceMailWidgetProvider.ACTION_WIDGET_RECEIVER);
      VoiceMailWidgetProvider.this.onReceive(context, intent);
    }
  }

}
