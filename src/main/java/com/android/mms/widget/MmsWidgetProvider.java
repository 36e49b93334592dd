package com.android.mms.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

/**
 * The home-screen widget's provider: the conversation list it shows changes with the messages.
 */
public class MmsWidgetProvider extends AppWidgetProvider {

    /**
     * Tells this provider's placed widgets that the conversations changed.
     */
    public static void notifyDatasetChanged(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, MmsWidgetProvider.class));
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, android.R.id.list);
    }
}
