package tasks

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import app.widget.util.WidgetHelper
import ru.jalnobex.app.R

/**
 * Off the main thread: stamps a feed widget's header time and tells its list to reload. The list factory
 * (WidgetListFactory.onDataSetChanged) does the loading itself.
 */
class FeedLoadTask(private val context: Context, private val manager: AppWidgetManager, private val widgetId: Int) : Runnable {
    override fun run() {
        val views = RemoteViews(context.packageName, R.layout.widget_feed)
        WidgetHelper.setUpdatedTime(views, widgetId)
        manager.partiallyUpdateAppWidget(widgetId, views)
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.wf_list)
    }
}
