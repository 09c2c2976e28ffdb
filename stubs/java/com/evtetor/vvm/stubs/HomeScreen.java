/*
 * Part of the Device stand-in: the home screen that hosts the app's widget. A provider may update
 * all its widgets at once by naming itself; Robolectric's widget manager takes updates by widget
 * id only, so this passes such an update on to each widget of the provider.
 * src/test/resources/robolectric.properties installs it.
 */
package com.evtetor.vvm.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
