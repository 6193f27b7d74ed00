/*
 * Checks that the settings screen's controls write their preferences and ask the monitor service
 * for a new check, and that the region, city and source lists follow the server's events. open()
 * writes three events, two from one Belgorod channel and one from a Kursk channel, with ads turned
 * off, and then builds the activity.
 */
package ru.jalnobex.app

import android.Manifest
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.common.AppPrefs
import app.threat.SettingsTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.jalnobex.app.push.ThreatMonitorService

class SettingsTest : ServerTest() {
    private fun texts(list: LinearLayout) = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    private fun open(): SettingsActivity {
        events(
            ev("Белгородская область", "Белгород", "bpla", channel = "belgorod_alerts"),
            ev("Белгородская область", "Шебекино", "shelling", channel = "belgorod_alerts"),
            ev("Курская область", "Курск", "pvo", channel = "kursk_news"),
            extra = "\"app_config\":{\"ad_banner\":false}",
        )
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }
    /**
     * Drains the intents of started services until one asks for an immediate check, and returns
     * false once none are left. Each call consumes the intents it reads.
     */
    private fun refreshRequested(a: SettingsActivity): Boolean {
        val app = shadowOf(a.application)
        while (true) {
            val i = app.nextStartedService ?: return false
            if (i.action == ThreatMonitorService.ACTION_CHECK_NOW) return true
        }
    }

    @Test
    fun notificationsSwitchStoresAndAsksPermission() {
        val a = open()
        // Switching off stores false at once. Switching on stores true and also requests the
        // notification permission.
        a.notifySwitch.isChecked = false
        assertFalse(AppPrefs.prefs.getBoolean("notify_enabled", true))
        a.notifySwitch.isChecked = true
        assertTrue(AppPrefs.prefs.getBoolean("notify_enabled", false))
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(9001, req.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), req.requestedPermissions.toList())
        // A result of -1, meaning denied, shows a toast.
        a.onRequestPermissionsResult(9001, req.requestedPermissions, intArrayOf(-1))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Уведомления запрещены"))
        assertTrue(refreshRequested(a))
    }

    @Test
    fun scopeButtonsStoreTheirValue() {
        val a = open()
        // The three scope buttons store 0, 1 and 2 in "notify_scope".
        for ((id, v) in listOf(R.id.scope_own to 0, R.id.scope_near to 1, R.id.scope_all to 2)) {
            a.scopeGroup.check(id)
            assertEquals(v, AppPrefs.prefs.getInt("notify_scope", -1))
        }
    }

    @Test
    fun regionFilterListsTogglesAndFindsCities() {
        val a = open()
        // The region list already holds the built-in regions with their country before any filter
        // is typed.
        assertEquals(listOf("Белгородская область (Russia)", "Брянская область (Russia)"),
            texts(a.regionList).filter { it.startsWith("Б") })
        // The cities come from the server's events in the background, so the test waits for them.
        waitFor { a.cities.isNotEmpty() }
        a.regionFilter.setText("белгород")
        // A lower-case filter matches the region and the two cities in it, each city shown with
        // its event count.
        assertEquals(listOf("Белгородская область (Russia)", "🏙 Белгород · Белгородская область  (1)", "🏙 Шебекино · Белгородская область  (1)"),
            texts(a.regionList))
        (a.regionList.getChildAt(0) as CheckBox).isChecked = true
        assertEquals(setOf("Белгородская область"), AppPrefs.prefs.getStringSet("home_regions", null))
        assertTrue(refreshRequested(a))
        (a.regionList.getChildAt(0) as CheckBox).isChecked = false
        assertEquals(emptySet<String>(), AppPrefs.prefs.getStringSet("home_regions", null))
        a.regionFilter.setText("нет такого")
        assertEquals(listOf("Ничего не найдено"), texts(a.regionList))
    }

    @Test
    fun cityListLoadsFiltersAndToggles() {
        val a = open()
        // With no filter typed, the city list shows only a prompt.
        waitFor { texts(a.cityList) == listOf("Начните вводить название города или региона") }
        a.cityFilter.setText("курск")
        assertEquals(listOf("Курск · Курская область  (1)"), texts(a.cityList))
        (a.cityList.getChildAt(0) as CheckBox).isChecked = true
        // The chosen city is stored in lower case.
        assertEquals(setOf("курск"), AppPrefs.prefs.getStringSet("home_cities", null))
        a.cityFilter.setText("")
        // Once the filter is cleared, the chosen city stays in the list without its count,
        // followed by a hint.
        assertEquals(listOf("Курск · Курская область", "↓ введите название, чтобы добавить город"), texts(a.cityList))
        a.cityFilter.setText("zzz")
        assertEquals(listOf("Ничего не найдено"), texts(a.cityList))
    }

    @Test
    fun sourcesListFromServerWithSummary() {
        val a = open()
        waitFor { a.sourceList.childCount > 1 }
        // The counts come from the events: two for "belgorod_alerts" and one for "kursk_news". Row
        // 0 is the summary line.
        assertEquals(listOf("Отмечены будут только выбранные каналы. Сейчас: все источники.",
            "🇷🇺 belgorod_alerts  (2)", "🇷🇺 kursk_news  (1)"), texts(a.sourceList))
        (a.sourceList.getChildAt(2) as CheckBox).isChecked = true
        assertEquals(setOf("kursk_news"), AppPrefs.prefs.getStringSet("sources", null))
        assertEquals("Показываются только отмеченные каналы (1).", texts(a.sourceList)[0])
        // A non-JSON answer leaves the list as it is.
        htmlPages()
        // Runs the source load again directly, now against HTML answers.
        SettingsTask(a, 3).run()
        assertEquals(3, a.sourceList.childCount)
    }
}
