package app.widget

import android.content.Context
import android.content.Intent

import app.common.AppPrefs

import app.threat.ThreatApi

import ru.jalnobex.app.widget.MapWidgetProvider

class MapRenderTask(private val x: Int, private val y: Int, private val w: Int, private val h: Int, private val z: Double, private val zPow2: Double, private val soft: String, private val c: Boolean, private val ctx: Context, private val key: String) : Runnable {
    override fun run() {
        try {
            val prefs = AppPrefs.prefs
            val sources = prefs.getStringSet("sources", emptySet<String>())?.joinToString(",") ?: ""
            val png = ThreatApi.fetchWidgetMap(x, y, w, h, z, zPow2, sources, soft, c)
            // A null image leaves the cache unchanged and sends no refresh.
            if (png != null) {
                // Caches the image with its fetch time, under the same lock as the provider's
                // maps.
                synchronized(MapWidgetProvider) { MapWidgetProvider.zoomByWidgetId[key] = Pair(png, System.currentTimeMillis()) }
                val intent = Intent(ctx, MapWidgetProvider::class.java).apply {
                    action = "ru.jalnobex.app.ACTION_WIDGET_REFRESH"
                }
                // Tells the provider to redraw from the cached image.
                ctx.sendBroadcast(intent)
            }
        } finally {
            // Runs even when the fetch throws, so the key is never left marked.
            synchronized(MapWidgetProvider) { MapWidgetProvider.updatedWidgetIds.remove(key) }
        }
    }
}
