/*
 * Fetches threat data for one widget anchor, either a city looked up among place threats or a
 * region looked up by its normalized name. It stores the result with a timestamp in
 * MapWidgetProvider.widgetData and then broadcasts a refresh. The finally block removes widgetKey
 * from refreshesInFlight whether the fetch succeeds or throws. Exceptions are not caught, so they
 * propagate after that cleanup.
 */
package app.widget

import android.content.Context
import android.content.Intent
import app.common.AppPrefs
import app.threat.RegionNormalizer
import app.threat.ThreatApi
import app.threat.ThreatInfo
import ru.jalnobex.app.widget.MapWidgetProvider
import java.util.Locale

// Фоновая задача обновления данных виджета.
class WidgetRefreshTask(private val isCity: Boolean, private val anchor: String, private val context: Context, private val widgetKey: String) : Runnable {
    override fun run() {
        try {
            val sources = AppPrefs.sourcesParam()
            val info = if (isCity) {
                val places = ThreatApi.fetchPlaceThreats(180, sources, null)
                // The lookup key is lowercased and trimmed, but the stored id is only lowercased.
                // The display name capitalizes just the first character, so "kazan" becomes
                // "Kazan".
                val key = anchor.lowercase(Locale.ROOT).trim()
                val place = places[key]
                // If the city is missing, it falls back to level 0 with the label "спокойно" and
                // zero counts rather than null.
                if (place != null) ThreatInfo(anchor.lowercase(Locale.ROOT), anchor.replaceFirstChar { it.uppercase(Locale.ROOT) }, place.level, place.cur, place.label, place.color, place.events, "", "", "", "")
                else ThreatInfo(anchor.lowercase(Locale.ROOT), anchor.replaceFirstChar { it.uppercase(Locale.ROOT) }, 0, 0, "спокойно", 0, 0, "", "", "", "")
            } else {
                val map = ThreatApi.fetchRegionThreats(sources)
                // Gives null when the region has no entry, and that null is stored in the pair.
                map[RegionNormalizer.normalize(anchor)]
            }
            // widgetData is written under the same widgetUpdater lock that guards
            // refreshesInFlight.
            synchronized(MapWidgetProvider.widgetUpdater) {
                MapWidgetProvider.widgetData[widgetKey] = Pair(info, System.currentTimeMillis())
            }
            // Шлём ACTION_WIDGET_REFRESH провайдеру виджета.
            val intent = Intent(context, MapWidgetProvider::class.java).apply { action = "ru.jalnobex.app.ACTION_WIDGET_REFRESH" }
            // Sent only after widgetData has been written under the lock, so the new entry is
            // already stored when the broadcast goes out.
            context.sendBroadcast(intent)
        } finally {
            synchronized(MapWidgetProvider.widgetUpdater) { MapWidgetProvider.refreshesInFlight.remove(widgetKey) }
        }
    }
}
