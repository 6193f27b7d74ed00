/*
 * Drives the onboarding and main screens under Robolectric against the local API server. It covers
 * picking a region by location or from a dialog, saving the choice and starting the monitor
 * service. On the main screen it covers the redirect to onboarding, what the map loads, the
 * settings bridge, refusal of SSL errors, the ad banner switch and the update dialog. Results that
 * background work posts to the main looper are awaited with waitFor or idle before each assert.
 */
package ru.jalnobex.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import org.robolectric.RuntimeEnvironment
import app.common.AppPrefs
import app.threat.ThreatApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.jalnobex.app.push.ThreatMonitorService

class OnboardingMainTest : ServerTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun onboarding() = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
    /**
     * Without "onboarding_done" set, MainActivity sends the user to onboarding and finishes, as
     * the redirect test shows.
     */
    private fun main(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        AppPrefs.prefs.edit().putBoolean("onboarding_done", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }
    /**
     * A last known GPS fix is set before the click, so the locate button reads a fixed position
     * instead of waiting for a real fix.
     */
    private fun locate(a: OnboardingActivity, lat: Double, lon: Double) {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = 1 })
        a.findViewById<View>(R.id.btnLocate).performClick()
    }

    @Test
    fun onboardingByLocation() {
        val a = onboarding()
        // With no location permission granted yet, the first click only asks for it, using request
        // code 101.
        a.findViewById<View>(R.id.btnLocate).performClick()
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(101, req.requestCode)
        shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locate(a, 50.6, 36.6)
        // Region lookup finishes asynchronously, so the test waits for the status text instead of
        // checking it at once.
        waitFor { a.status.text == "Регион: Белгородская область" }
        assertEquals(View.VISIBLE, a.btnContinue.visibility)
        assertEquals(setOf("Белгородская область"), a.homeRegions)
        // A point far outside every listed region resets the status to ask for a manual choice.
        locate(a, 10.0, 10.0)
        waitFor { a.status.text == "Регион не определён. Выберите вручную." }
    }

    @Test
    fun onboardingByHand() {
        val a = onboarding()
        a.findViewById<View>(R.id.btnManual).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Reads every label from the dialog's adapter so the test can check the order and the
        // content of the region list.
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        assertEquals(items.sorted(), items)
        assertTrue("Белгородская область" in items && "Харьковская область" in items && "Гомельская область" !in items)
        // Clearing the status first proves that the text read afterwards comes from this
        // confirmation.
        a.status.text = ""
        // Confirming with nothing checked reports that no region was chosen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Регион не выбран", a.status.text)
        a.findViewById<View>(R.id.btnManual).performClick()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        // Looks up the index in the sorted labels read from the first dialog; this works because
        // the second dialog lists the regions in the same order.
        again.listView.performItemClick(null, items.indexOf("Курская область"), 0)
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Выбрано: 1 рег. (Курская область)", a.status.text)
        assertEquals(View.VISIBLE, a.btnContinue.visibility)
    }

    @Test
    fun onboardingDoneOpensMainScreen() {
        val a = onboarding()
        // With an empty region set, continue starts no activity.
        a.btnContinue.performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        a.homeRegions.add("Курская область")
        a.btnContinue.performClick()
        assertEquals(setOf("Курская область"), AppPrefs.prefs.getStringSet("home_regions", null))
        assertTrue(AppPrefs.prefs.getBoolean("onboarding_done", false))
        // Onboarding starts the monitor service before opening the main screen, and finishes
        // itself.
        assertEquals(ThreatMonitorService::class.java.name, shadowOf(a).nextStartedService.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun mainScreenRedirectsLoadsMapAndOpensSettings() {
        // Onboarding has not been done yet, so the main screen only redirects.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing)

        val a = main()
        val web = shadowOf(a.webView)
        // The map page is the API base URL with a trailing slash, and opening the screen also
        // starts the monitor service.
        assertEquals("${ThreatApi.baseUrl}/", web.lastLoadedUrl)
        assertEquals(ThreatMonitorService::class.java.name, shadowOf(a).nextStartedService.component!!.className)
        (web.getJavascriptInterface("AndroidApp") as MainActivity).openSettings()
        waitFor { shadowOf(a).peekNextStartedActivity()?.component?.className == SettingsActivity::class.java.name }

        var cancelled = false
        // For an untrusted certificate the client must call cancel() on the handler, refusing the
        // page rather than proceeding.
        a.webView.webViewClient.onReceivedSslError(a.webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://x"))
        assertTrue(cancelled)

        // A feed action with a region extra makes the map load the base URL with that region
        // form-encoded in the "focus" parameter.
        val feed = main(Intent(app, MainActivity::class.java).setAction("ru.jalnobex.app.OPEN_FROM_FEED").putExtra("feed_region", "Курская область"))
        assertEquals("${ThreatApi.baseUrl}/?focus=%D0%9A%D1%83%D1%80%D1%81%D0%BA%D0%B0%D1%8F+%D0%BE%D0%B1%D0%BB%D0%B0%D1%81%D1%82%D1%8C", shadowOf(feed.webView).lastLoadedUrl)
        // An "open_url" extra is loaded as given, in place of the map.
        val push = main(Intent(app, MainActivity::class.java).putExtra("open_url", "https://example.org/p/1"))
        assertEquals("https://example.org/p/1", shadowOf(push.webView).lastLoadedUrl)
    }

    @Test
    fun adBannerShownOrHidden() {
        // An "app_config" with "ad_banner" true leads to an ad view and a visible container, and
        // hides the placeholder.
        events(extra = "\"app_config\":{\"ad_banner\":true}")
        val a = main()
        waitFor { a.adView != null }
        assertEquals(View.VISIBLE, a.adContainer.visibility)
        assertEquals(View.GONE, a.adPlaceholder.visibility)
        events(extra = "\"app_config\":{\"ad_banner\":false}")
        // The screen's own tasks (unnamed threads) finish and their results run on the main looper.
        val before = Thread.getAllStackTraces().keys
        val b = main()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(5000) }
        idle()
        assertEquals(View.GONE, b.adContainer.visibility)
        assertNull(b.adView)
    }

    @Test
    fun updateDialogLaterSkipsThatVersion() {
        // Version 30 is newer than the installed 29, so a dialog shows the notes at the end of its
        // message.
        events(extra = "\"app_version\":{\"versionCode\":30,\"versionName\":\"1.3.0\",\"apkUrl\":\"https://example.org/app.apk\",\"notes\":\"Новое\"}")
        val a = main()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().endsWith("Новое"))
        // The positive button opens the APK address as the data of a started activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://example.org/app.apk", shadowOf(a).nextStartedActivity.dataString)
        // The negative button stores the offered versionName in "update_skip_version", so that
        // version is not offered again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("1.3.0", AppPrefs.prefs.getString("update_skip_version", null))

        // skipped, then not newer than the installed 29
        for (code in listOf(30, 29)) {
            events(extra = "\"app_version\":{\"versionCode\":$code,\"versionName\":\"1.3.0\",\"apkUrl\":\"https://example.org/a.apk\"}")
            // Removing "last_update_check" lets the check run again. For code 29 the skip value is
            // cleared, so only the version comparison can hold back the dialog.
            AppPrefs.prefs.edit().putString("update_skip_version", if (code == 30) "1.3.0" else "").remove("last_update_check").commit()
            ShadowAlertDialog.reset()
            main()
            // The check writes its timestamp once it has run; the short sleep and idle then give
            // any dialog time to be posted before its absence is asserted.
            waitFor { AppPrefs.prefs.getLong("last_update_check", 0) > 0 }
            Thread.sleep(200)
            idle()
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }
    }
}
