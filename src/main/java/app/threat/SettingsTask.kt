/*
 * Runs one settings-screen step picked by mode. Mode 0 fetches places, and any mode other than 0,
 * 1 or 2 fetches channels. Each fetch stores a non-empty result on the activity, then posts mode 2
 * or mode 1 to mainHandler to redraw the city or source list.
 */
package app.threat

import ru.jalnobex.app.SettingsActivity

// ─── Фоновая загрузка городов и каналов для экрана настроек ───
class SettingsTask(private val activity: SettingsActivity, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val cities = ThreatApi.fetchPlaces()
                // An empty result leaves the previous cities and list untouched.
                if (cities.isNotEmpty()) {
                    activity.cities = cities
                    activity.mainHandler.post(SettingsTask(activity, 2))
                }
            }
            1 -> activity.updateSourceList()
            // The city list is redrawn with the current filter text, or an empty string when there
            // is none.
            2 -> activity.updateCityList(activity.cityFilter.text?.toString() ?: "")
            else -> {
                val body = ThreatApi.httpGet("${ThreatApi.baseUrl}/api/channels")
                var channels: List<Channel> = emptyList()
                if (body != null) {
                    val array = ThreatApi.parseJson(body)?.optJSONArray("channels")
                    if (array != null) {
                        val parsed = ArrayList<Channel>(array.length())
                        for (i in 0 until array.length()) {
                            // Entries that are not objects are skipped, and missing fields default
                            // to empty strings and zero.
                            val item = array.optJSONObject(i) ?: continue
                            parsed.add(
                                Channel(
                                    item.optString("channel", ""),
                                    item.optInt("count", 0),
                                    item.optString("country", "")
                                )
                            )
                        }
                        channels = parsed.filterNot { it.channel.isBlank() }
                    }
                }
                // A failed request, a missing array or an all-blank result keeps the existing
                // sources.
                if (channels.isNotEmpty()) {
                    activity.sources = channels
                    activity.mainHandler.post(SettingsTask(activity, 1))
                }
            }
        }
    }
}
