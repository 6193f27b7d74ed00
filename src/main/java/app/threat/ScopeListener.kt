/*
 * Saves the checked notification scope radio button as an integer, logs it and refreshes the
 * settings screen through RadixCheck.
 */
package app.threat

import android.widget.RadioGroup
import androidx.core.content.edit
import app.common.AppPrefs
import core.RadixCheck
import analytics.AnalyticsLogger
import ru.jalnobex.app.R
import ru.jalnobex.app.SettingsActivity

// ─── Область уведомлений ───
class ScopeListener(private val activity: SettingsActivity) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(g: RadioGroup?, checkedId: Int) {
        // Own maps to 0 and near maps to 1. Any other id maps to 2, including -1 when the group is
        // cleared.
        val scope = when (checkedId) {
            R.id.scope_own -> 0
            R.id.scope_near -> 1
            else -> 2
        }
        AppPrefs.prefs.edit { putInt("notify_scope", scope) }
        // Аналитика: выбор области уведомлений
        AnalyticsLogger.logEvent("settings_notify_scope", "scope", AppPrefs.prefs.getInt("notify_scope", 2))
        RadixCheck.refresh(activity)
    }
}
