/*
 * Fetches a server-rendered map image on a background Runnable and caches it in
 * MapWidgetProvider.renderedMaps under key, together with the fetch time. It then broadcasts the
 * refresh action so the provider redraws.
 */
package app.widget

import android.content.Context
import android.content.Intent

import app.common.AppPrefs

import app.threat.ThreatApi

import ru.jalnobex.app.widget.MapWidgetProvider

class MapRenderTask(private val widthPx: Int, private val heightPx: Int, private val windowMinutes: Int, private val zoom: Int, private val centerLon: Double, private val centerLat: Double, private val homeRegions: String, private val sectors: Boolean, private val ctx: Context, private val key: String) : Runnable {
    override fun run() {
        try {
            val sources = AppPrefs.sourcesParam()
            val png = ThreatApi.fetchWidgetMap(widthPx, heightPx, windowMinutes, zoom, centerLon, centerLat, sources, homeRegions, sectors)
            if (png != null) {
                // Locks on MapWidgetProvider, the same monitor that guards rendersInFlight.
                synchronized(MapWidgetProvider) { MapWidgetProvider.renderedMaps[key] = Pair(png, System.currentTimeMillis()) }
                val intent = Intent(ctx, MapWidgetProvider::class.java).apply {
                    action = "ru.jalnobex.app.ACTION_WIDGET_REFRESH"
                }
                ctx.sendBroadcast(intent)
            }
        } finally {
            // This runs even when the fetch throws or returns null, so the key never stays marked
            // as in flight.
            synchronized(MapWidgetProvider) { MapWidgetProvider.rendersInFlight.remove(key) }
        }
    }
}
