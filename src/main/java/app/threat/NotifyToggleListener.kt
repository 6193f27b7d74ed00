/*
 * Handles a notification switch according to mode. In mode 0 it saves the choice, logs it, asks
 * for the notification permission when the switch is turned on, and refreshes the settings screen
 * through RadixCheck. In any other mode it only redraws the widget configuration preview.
 */
package app.threat

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.widget.CompoundButton
import androidx.core.content.edit
import app.common.AppPrefs
import core.RadixCheck
import analytics.AnalyticsLogger
import ru.jalnobex.app.SettingsActivity
import ru.jalnobex.app.widget.WidgetConfigActivity

// ─── Переключатель уведомлений в настройках (mode 0) или в настройке виджета ───
class NotifyToggleListener(private val activity: Activity, private val mode: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(b: CompoundButton?, checked: Boolean) {
        when (mode) {
            0 -> {
                AppPrefs.prefs.edit { putBoolean("notify_enabled", checked) }
                AnalyticsLogger.logEvent("settings_notify", "enabled", checked)
                // Mode 0 requires the activity to be a SettingsActivity; any other activity type
                // throws ClassCastException here.
                val settings = activity as SettingsActivity
                if (checked) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older
                    // versions skip the request.
                    if (Build.VERSION.SDK_INT >= 33) {
                        if (settings.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            settings.requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 9001)
                        }
                    }
                }
                RadixCheck.refresh(settings)
            }
            else -> (activity as WidgetConfigActivity).refreshPreview()
        }
    }
}
