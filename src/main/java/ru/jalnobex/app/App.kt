/*
 * Runs at process start, before any activity or service, and supplies AppPrefs and
 * RegionNormalizer with what they need. It then registers the app's two notification channels.
 */
package ru.jalnobex.app

import android.app.Application
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import app.common.AppPrefs
import app.threat.RegionNormalizer
import ru.jalnobex.app.push.ThreatMonitorService

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Must precede anything that reads AppPrefs.prefs, a lateinit that throws if it is read
        // before this assignment.
        AppPrefs.prefs = getSharedPreferences("jalnobex_prefs", MODE_PRIVATE)
        RegionNormalizer.context = this

        val nm = NotificationManagerCompat.from(this)
        // High-importance channel for the region alert notifications.
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder("region_threats_v2", NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Тревоги по регионам")
                .build()
        )
        // Low-importance channel without a badge, used by the monitor service's ongoing
        // notification.
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(ThreatMonitorService.CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Мониторинг угроз")
                .setShowBadge(false)
                .build()
        )
    }
}
