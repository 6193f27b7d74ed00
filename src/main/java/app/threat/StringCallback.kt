/*
 * Passes filter text to the region list for mode 0 and to the city list for any other mode.
 */
package app.threat

import ru.jalnobex.app.SettingsActivity

// ─── Фильтр списков регионов (mode 0) и городов ───
class StringCallback(private val activity: SettingsActivity, private val mode: Int) : (String) -> Unit {
    override fun invoke(text: String) {
        when (mode) {
            0 -> activity.updateRegionList(text)
            else -> activity.updateCityList(text)
        }
    }
}
