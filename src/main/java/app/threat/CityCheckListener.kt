package app.threat

import ru.jalnobex.app.SettingsActivity

// ─── Флажок города: выбранные (mode 0), найденные (mode 1), города под регионами (mode 2) ───
class CityCheckListener(
    private val activity: SettingsActivity,
    private val key: String,
    private val mode: Int
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        activity.saveHomeCity(key, checked)
    }
}
