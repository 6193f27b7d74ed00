package maprender

import app.threat.ThreatApi
import shared.StatusCache

/** Kind 0: the map widget's status line, taken from the widget message when the server enables it. */
class StatusFetchTask(val kind: Int) : Runnable {
    override fun run() {
        // Stamped first, so the next fetch waits 15 minutes even when this one fails.
        StatusCache.lastFetchTime = System.currentTimeMillis()
        val ad = ThreatApi.fetchWidgetAd()
        StatusCache.statusText = if (ad != null && ad.enabled && ad.text.isNotBlank()) ad.text else null
    }
}
