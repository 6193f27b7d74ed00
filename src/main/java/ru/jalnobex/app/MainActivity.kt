/*
 * Hosts the server's map page in a WebView and sends users who have not finished onboarding to
 * OnboardingActivity instead. onCreate wires the web clients, exposes this activity to page
 * scripts as AndroidApp, starts the monitor service and loads the page that pageUrl picks from the
 * launch intent. Two ActionTask threads, kinds 0 and 2, start alongside, and the page's
 * openSettings call runs kind 1. The ad fields are public so the banner listener can hide them.
 */
package ru.jalnobex.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import app.common.AppPrefs
import app.threat.ActionTask
import app.threat.ConsoleLogChromeClient
import app.threat.ScriptInjectingWebViewClient
import app.threat.ThreatApi
import com.yandex.mobile.ads.banner.BannerAdView
import core.RadixCheck
import java.net.URLEncoder

/** The main screen: the API server's map page, the ad banner and the update check. */
class MainActivity : Activity() {

    lateinit var webView: WebView
    lateinit var adContainer: FrameLayout
    lateinit var adPlaceholder: TextView
    var adView: BannerAdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView leaves the lateinit views unset, so nothing after this
        // point may run for a first launch.
        if (!AppPrefs.prefs.getBoolean("onboarding_done", false)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        adContainer = findViewById(R.id.adContainer)
        adPlaceholder = findViewById(R.id.adPlaceholder)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = ScriptInjectingWebViewClient()
        webView.webChromeClient = ConsoleLogChromeClient()
        // Only methods marked @JavascriptInterface, such as openSettings, are callable from the
        // page.
        webView.addJavascriptInterface(this, "AndroidApp")
        RadixCheck.start(this)
        webView.loadUrl(pageUrl(intent))
        Thread(ActionTask(this, 0)).start()
        Thread(ActionTask(this, 2)).start()
    }

    /** open_url as is; focus_geo, or feed_region from the feed widget, as the map's focus; else the map. */
    private fun pageUrl(intent: Intent?): String {
        intent?.getStringExtra("open_url")?.takeIf { it.isNotBlank() }?.let { return it }
        // focus_geo wins when both extras are present; feed_region only counts when the intent
        // carries the feed widget's OPEN_FROM_FEED action.
        val focus = intent?.getStringExtra("focus_geo")
            ?: intent?.getStringExtra("feed_region")?.takeIf { intent.action == "ru.jalnobex.app.OPEN_FROM_FEED" }
        // A focus of "Kursk oblast" gives "/?focus=Kursk+oblast", since URLEncoder writes spaces
        // as plus signs.
        return if (focus.isNullOrBlank()) "${ThreatApi.baseUrl}/"
        else "${ThreatApi.baseUrl}/?focus=" + URLEncoder.encode(focus, "UTF-8")
    }

    /** Called by the page as AndroidApp.openSettings(). */
    @JavascriptInterface
    fun openSettings() {
        // JavaScript interface calls arrive on a WebView background thread, so the work is moved
        // to the UI thread.
        runOnUiThread(ActionTask(this, 1))
    }
}
