package tasks

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import androidx.work.B_2
import app.threat.ThreatApi
import app.widget.util.WidgetHelper
import ru.jalnobex.app.R

/** Loads a feed widget's messages off the main thread, then stamps the header time and reloads the list. */
class FeedLoadTask(private val context: Context, private val manager: AppWidgetManager, private val widgetId: Int) : Runnable {
    override fun run() {
        // The same region, limit and sources the list factory reads; a blank region loads nothing.
        val region = B_2.X(widgetId).ifBlank { B_2.Z().firstOrNull().orEmpty() }
        if (region.isNotBlank()) {
            try {
                ThreatApi.fetchRegionFeed(B_2.a.getInt("wf_limit_$widgetId", 5), region, B_2.l0())
            } catch (_: Exception) {
            }
        }
        val views = RemoteViews(context.packageName, R.layout.widget_feed)
        WidgetHelper.setUpdatedTime(views, widgetId)
        manager.partiallyUpdateAppWidget(widgetId, views)
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.wf_list)
    }
}
