/*
 * Applies one switch change for either a region or a source channel; the constructor used decides
 * which. Both paths copy a stored string set, add or remove the item's name, save the set and log
 * its new size. Region changes then refresh through RadixCheck. Source changes rewrite the summary
 * text and ask placed map and feed widgets to update.
 */
package app.threat

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import androidx.core.content.edit
import app.common.AppPrefs
import core.RadixCheck
import analytics.AnalyticsLogger
import ru.jalnobex.app.SettingsActivity
import ru.jalnobex.app.widget.FeedWidgetProvider
import ru.jalnobex.app.widget.MapWidgetProvider

// ─── Переключатели домашних регионов (mode 0) и источников (mode 1) ───
class ToggleCallback private constructor(
    private val mode: Int,
    private val item: Any,
    private val activity: SettingsActivity
) : (Boolean) -> Unit {

    constructor(region: Region, activity: SettingsActivity) : this(0, region, activity)

    constructor(activity: SettingsActivity, source: Channel) : this(1, source, activity)

    override fun invoke(checked: Boolean) {
        when (mode) {
            0 -> {
                // The set from getStringSet is copied into a new mutable set before editing,
                // because SharedPreferences sets must not be modified in place.
                val homeRegions = (AppPrefs.prefs.getStringSet("home_regions", emptySet()) ?: emptySet()).toMutableSet()
                val code = (item as Region).name
                // Adding a name already present or removing an absent one leaves the set
                // unchanged.
                if (checked) homeRegions.add(code) else homeRegions.remove(code)
                AppPrefs.prefs.edit { putStringSet("home_regions", homeRegions) }
                // Аналитика: тумблер региона (состояние и число выбранных)
                AnalyticsLogger.logEvent("region_select", mapOf("checked" to checked, "total" to homeRegions.size))
                RadixCheck.refresh(activity)
            }
            else -> {
                val key = (item as Channel).channel
                val enabled = (AppPrefs.prefs.getStringSet("sources", emptySet()) ?: emptySet()).toMutableSet()
                if (checked) enabled.add(key) else enabled.remove(key)
                AppPrefs.prefs.edit { putStringSet("sources", enabled) }
                // Аналитика: тумблер источника (состояние и число выбранных)
                AnalyticsLogger.logEvent("source_toggle", mapOf("checked" to checked, "total" to enabled.size))
                // The first child of sourceList is expected to be the summary TextView; if it is
                // not, as? yields null and the text update is skipped.
                val summary = activity.sourceList.getChildAt(0) as? TextView
                // The summary text describes an empty set as all sources.
                summary?.text = if (enabled.isEmpty())
                    "Отмечены будут только выбранные каналы. Сейчас: все источники."
                else
                    "Показываются только отмеченные каналы (${enabled.size})."
                val mgr = AppWidgetManager.getInstance(activity)
                for (cls in listOf(MapWidgetProvider::class.java, FeedWidgetProvider::class.java)) {
                    val ids = mgr.getAppWidgetIds(ComponentName(activity, cls))
                    // Providers with no placed widgets get no broadcast; otherwise the update
                    // intent carries all of their widget ids.
                    if (ids.isEmpty()) continue
                    activity.sendBroadcast(Intent(activity, cls).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    })
                }
            }
        }
    }
}
