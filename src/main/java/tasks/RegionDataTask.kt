package tasks

import android.content.Context
import android.content.Intent
import app.common.AppPrefs
import app.threat.ThreatApi
import app.widget.MapProjection
import ru.jalnobex.app.widget.MapWidgetProvider

/** Kind 2: the map widget's local outlines. Loads the region levels into MapProjection.placeholder and asks for a redraw. */
class RegionDataTask(private val context: Context, val kind: Int) : Runnable {
    override fun run() {
        // Stamped before the fetch, so renders meanwhile don't start another one.
        synchronized(MapProjection) { MapProjection.lastTime = System.currentTimeMillis() }
        val data = ThreatApi.fetchRegionThreats(AppPrefs.sourcesParam())
        synchronized(MapProjection) { MapProjection.placeholder = data }
        if (kind == 2) {
            context.sendBroadcast(Intent(context, MapWidgetProvider::class.java).apply { action = "ru.jalnobex.app.ACTION_WIDGET_REFRESH" })
        }
    }
}
