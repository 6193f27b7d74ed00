package ru.jalnobex.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.edit
import app.common.AppPrefs
import app.threat.ThreatInfo
import app.widget.util.WidgetHelper

/** The map widget: renders through WidgetHelper.updateMapWidget, ticks every 3 minutes, zooms in and out. */
class MapWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) renderWidget(context, appWidgetManager, id)
    }

    override fun onEnabled(context: Context) {
        WidgetHelper.scheduleMapAlarm(context)
    }

    override fun onDisabled(context: Context) {
        WidgetHelper.cancelMapAlarm(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            "ru.jalnobex.app.ACTION_WIDGET_REFRESH" -> renderAll(context)
            "ru.jalnobex.app.ACTION_WIDGET_TICK" -> {
                renderAll(context)
                // The exact alarm fires once, so each tick sets the next one.
                WidgetHelper.scheduleMapAlarm(context)
            }
            "ru.jalnobex.app.ACTION_WIDGET_ZOOM_IN", "ru.jalnobex.app.ACTION_WIDGET_ZOOM_OUT" -> {
                val id = intent.getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID)
                if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return
                // One step is one map zoom level of WidgetHelper's scale (150 % over 5 levels).
                val step = if (intent.action == "ru.jalnobex.app.ACTION_WIDGET_ZOOM_IN") ZOOM_STEP else -ZOOM_STEP
                AppPrefs.prefs.edit { putInt("w_zoom_$id", AppPrefs.clamp(AppPrefs.widgetZoom(id) + step, 50, 200)) }
                renderWidget(context, AppWidgetManager.getInstance(context), id)
            }
        }
    }

    private fun renderAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        for (id in manager.getAppWidgetIds(ComponentName(context, MapWidgetProvider::class.java))) {
            renderWidget(context, manager, id)
        }
    }

    /**
     * Named so that `MapWidgetProvider` and `MapWidgetProvider.widgetUpdater` are the same object:
     * the one lock that guards the four maps below.
     */
    companion object widgetUpdater {
        private const val ZOOM_STEP = 30

        /** Rendered server maps with their fetch time, by cache key. */
        val renderedMaps = HashMap<String, Pair<Bitmap, Long>>()

        /** Cache keys with a map render in flight. */
        val rendersInFlight = HashSet<String>()

        /** The overlay's place or region level with its fetch time, by "type:anchor". */
        val widgetData = HashMap<String, Pair<ThreatInfo?, Long>>()

        /** Overlay keys with a refresh in flight. */
        val refreshesInFlight = HashSet<String>()

        fun renderWidget(context: Context, manager: AppWidgetManager, id: Int) {
            WidgetHelper.updateMapWidget(context, manager, id)
        }
    }
}
