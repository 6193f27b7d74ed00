/*
 * Checks that the region alert refresher and the monitor service turn the server's events into
 * notifications. Each test writes the home regions, cities and scope into preferences, writes
 * events to the local API server, then runs a refresh. It then checks three outputs: the alerts on
 * the region threats channel, the "monitor_summary" preference, and the ongoing notification with
 * id 4210. Each refresher is created fresh, and a second refresh over the same events posts
 * nothing. That means the memory of what was already alerted lives in preferences such as
 * "last_threats", so the order of calls inside each test matters.
 */
package ru.jalnobex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.common.AppPrefs
import app.common.RegionAlertRefresher
import app.common.RegionAlertRefresher.RefreshResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.jalnobex.app.push.ThreatMonitorService

class MonitorTest : ServerTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val belgorod = "Белгородская область"

    /**
     * Only notifications on the "region_threats_v2" channel count as alerts, so the ongoing
     * notification 4210 never shows up in these counts.
     */
    private fun alerts(): List<Notification> = shadowOf(nm).allNotifications.filter { it.channelId == "region_threats_v2" }
    private fun refresh() = RegionAlertRefresher(app).refresh()
    /**
     * Uses commit() rather than apply() so the three keys are stored before the next refresh reads
     * them; the default scope of 2 is used by most tests.
     */
    private fun home(regions: Set<String>, cities: Set<String> = emptySet(), scope: Int = 2) =
        AppPrefs.prefs.edit().putStringSet("home_regions", regions).putStringSet("home_cities", cities).putInt("notify_scope", scope).commit()

    @Test
    fun escalationAlertsOnceThenAllClear() {
        home(setOf(belgorod))
        events(ev(belgorod, "Белгород", "shelling"))
        assertEquals(RefreshResult.OK, refresh())
        val first = alerts().single()
        assertEquals("💥 Обстрел", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("https://example.org/Белгород/5", shadowOf(first.contentIntent).savedIntent.dataString)
        assertEquals("⚠️ $belgorod: опасность", AppPrefs.prefs.getString("monitor_summary", null))
        // The ongoing notification repeats the same summary text that was stored in preferences.
        val ongoing = shadowOf(nm).getNotification(4210)
        assertEquals("⚠️ $belgorod: опасность", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        nm.cancelAll()
        // Same events, second refresh: the result is still OK, but the threat already alerted is
        // not posted again.
        assertEquals(RefreshResult.OK, refresh())
        assertEquals(0, alerts().size)

        // Both events come from the same city; the "clear" event is newer (ago 1 against 20), so
        // the refresh reports the all-clear rather than the shelling.
        events(ev(belgorod, "Белгород", "shelling", ago = 20), ev(belgorod, "Белгород", "clear", ago = 1))
        refresh()
        assertEquals("✅ Отбой тревоги", alerts().single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("В $belgorod: всё спокойно", AppPrefs.prefs.getString("monitor_summary", null))
    }

    @Test
    fun skipAndRetry() {
        // Scope 1 with home regions but no home cities leaves nothing to watch, so the refresh
        // skips.
        home(setOf(belgorod), scope = 1)
        assertEquals(RefreshResult.SKIP, refresh())
        home(emptySet())
        assertEquals(RefreshResult.SKIP, refresh())
        home(setOf(belgorod))
        AppPrefs.prefs.edit().putBoolean("notify_enabled", false).commit()
        assertEquals(RefreshResult.SKIP, refresh())
        AppPrefs.prefs.edit().putBoolean("notify_enabled", true).commit()
        // With the server stopped the request fails, and the result is RETRY, which is kept apart
        // from the SKIP cases above that had nothing to check.
        serverDown()
        assertEquals(RefreshResult.RETRY, refresh())
    }

    @Test
    fun cityInsideAHomeRegionIsReportedOnce() {
        // The city Белгород lies in the home region, and only one alert is expected for it, titled
        // as the region threat.
        home(setOf(belgorod), setOf("Белгород"))
        events(ev(belgorod, "Белгород", "missile"))
        refresh()
        assertEquals("🚀 Ракетная опасность", alerts().single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // scope 1: cities only, the same city now alerts on its own
        nm.cancelAll()
        // Resetting "last_threats" to an empty object makes the refresher forget the alert it
        // already posted, so the same event can alert again at scope 1.
        AppPrefs.prefs.edit().putString("last_threats", "{}").putInt("notify_scope", 1).commit()
        refresh()
        assertEquals("🚀 Белгород: высокая опасность", alerts().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun cityStateIsKeptUnderItsNormalizedNameAndRegion() {
        // The only thing watched is a single city, with no home region.
        home(emptySet(), setOf("Старый Оскол"), scope = 1)
        events(ev(belgorod, "Старый Оскол", "shelling"))
        refresh()
        assertEquals(1, alerts().size)
        nm.cancelAll()
        // The second refresh over unchanged events must post nothing.
        refresh()
        assertEquals(0, alerts().size)
        // The city drops out of the answers; its remembered region still promotes it, refresh after refresh.
        events(ev(belgorod, "Старый Оскол", "shelling", ago = 300), ev(belgorod, "Белгород", "missile"))
        refresh()
        refresh()
        // Two refreshes show the promotion holds on repeated passes. The expected summary names
        // the city by its stored normalized key, with the space dropped, not by the event's place
        // text.
        assertEquals("⚠️ Старыйоскол: высокая опасность", AppPrefs.prefs.getString("monitor_summary", null))
    }

    @Test
    fun formatRules() {
        // With equal first two arguments the lenient form still writes a calm line, while the
        // strict form returns null.
        assertEquals("✅ Курск: спокойно", RegionAlertRefresher.formatThreatLine(1, 0, "Курск", "спокойно", ""))
        assertNull(RegionAlertRefresher.formatThreatLineStrict(1, 0, "Курск", "спокойно", ""))
        // The "bpla" type picks its own icon, and "other" in the next line falls back to the
        // generic warning sign.
        assertEquals("🛸 Курск: БПЛА", RegionAlertRefresher.formatThreatLineStrict(3, 2, "Курск", "БПЛА", "bpla"))
        assertEquals("⚠️ Курск: x", RegionAlertRefresher.formatThreatLine(2, 1, "Курск", "x", "other"))
        // A first argument of 1 after a second of 3 produces the all-clear wording and ignores the
        // passed text "x".
        assertEquals("✅ Курск: отбой, спокойно", RegionAlertRefresher.formatThreatLine(1, 3, "Курск", "x", ""))
        assertNull(RegionAlertRefresher.formatThreatLine(2, 2, "Курск", "x", ""))
    }

    @Test
    fun serviceStartedByOnboardingPostsAlertsFromItsLoop() {
        events(ev(belgorod, "Белгород", "shelling"))
        // Onboarding gets the region through its homeRegions set; clicking continue saves
        // preferences and starts the service.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        onboarding.homeRegions.add(belgorod)
        onboarding.btnContinue.performClick()
        // The service is built from the very intent that onboarding started, so it goes through
        // the same start path as the app.
        val controller = Robolectric.buildService(ThreatMonitorService::class.java, shadowOf(onboarding).nextStartedService).create().startCommand(0, 1)
        assertEquals(4210, shadowOf(controller.get()).lastForegroundNotificationId)
        // Alerts come from the service's own loop, not from a direct refresh, so the test polls
        // for them.
        waitFor { alerts().isNotEmpty() }
        assertEquals("💥 Обстрел", alerts().single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        waitFor { shadowOf(nm).getNotification(4210)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "⚠️ $belgorod: опасность" }
        // Destroying the service stops its loop before the server is shut down in the base class.
        controller.destroy()
    }
}
