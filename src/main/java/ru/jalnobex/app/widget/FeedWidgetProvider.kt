/*
 * Drives the feed widget's updates: system update requests, the refresh broadcast for one widget
 * id and the tick broadcast for all of them. Each path goes through updateWidget to
 * WidgetHelper.updateFeedWidget. The repeating alarm is scheduled when the first widget of this
 * kind is added and cancelled when the last one is removed.
 */
package ru.jalnobex.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.widget.util.WidgetHelper
import java.text.SimpleDateFormat
import java.util.Locale

/** The feed widget: a region's latest messages, refreshed by its button and every 3 minutes. */
class FeedWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) updateWidget(context, appWidgetManager, id)
    }

    override fun onEnabled(context: Context) {
        WidgetHelper.scheduleFeedAlarm(context)
    }

    override fun onDisabled(context: Context) {
        WidgetHelper.cancelFeedAlarm(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class still has to dispatch the standard widget broadcasts to onUpdate,
        // onEnabled and onDisabled before the custom actions are checked.
        super.onReceive(context, intent)
        when (intent.action) {
            "ru.jalnobex.app.ACTION_FEED_REFRESH" -> {
                val id = intent.getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID)
                // A refresh without widget_id is dropped; it does not update every widget.
                if (id != AppWidgetManager.INVALID_APPWIDGET_ID) updateWidget(context, AppWidgetManager.getInstance(context), id)
            }
            "ru.jalnobex.app.ACTION_FEED_TICK" -> refreshAll(context)
        }
    }

    companion object {
        /** The header's "updated" time. */
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        fun updateWidget(context: Context, manager: AppWidgetManager, id: Int) {
            WidgetHelper.updateFeedWidget(context, manager, id)
        }

        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            // Asks for every placed instance of this provider at each tick, so widgets added since
            // the last tick are included; with none placed, nothing runs.
            for (id in manager.getAppWidgetIds(ComponentName(context, FeedWidgetProvider::class.java))) {
                updateWidget(context, manager, id)
            }
        }
    }
}
