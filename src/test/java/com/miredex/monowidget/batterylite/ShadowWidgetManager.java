/*
 * Shadows AppWidgetManager so that an update addressed to a whole provider reaches each of its
 * widgets: getAppWidgetIds lists the provider's ids, and the id-array overload applies the views
 * to each one, which show then reads.
 */
package com.miredex.monowidget.batterylite;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's part that Robolectric leaves out: updateAppWidget(ComponentName, RemoteViews)
 * applies the views to every widget of that provider, as Android's widget host does.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
