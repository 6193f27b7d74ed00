/*
 * Lets a first-time user choose home regions, by location or by hand, before continuing. Three
 * buttons share OnboardingClickListener with kinds 0, 1 and 2. When a permission request with code
 * 101 is granted, requestLocation runs. It either reports that there is no fix through
 * DeferredActionRunnable kind 0 on the UI thread, or hands the scaled coordinates to
 * RegionMatchTask on a new thread. homeRegions, status and btnContinue are public so those helpers
 * can read and update them.
 */
package ru.jalnobex.app

import android.app.Activity
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.threat.DeferredActionRunnable
import app.threat.OnboardingClickListener
import app.threat.RegionMatchTask

/** First launch: the home regions, by location or by hand, then Continue. */
class OnboardingActivity : Activity() {

    val homeRegions = mutableSetOf<String>()
    lateinit var status: TextView
    lateinit var btnContinue: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        status = findViewById(R.id.status)
        btnContinue = findViewById(R.id.btnContinue)
        findViewById<Button>(R.id.btnLocate).setOnClickListener(OnboardingClickListener(this, 0))
        findViewById<Button>(R.id.btnManual).setOnClickListener(OnboardingClickListener(this, 1))
        btnContinue.setOnClickListener(OnboardingClickListener(this, 2))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any granted entry is enough; results for other request codes are ignored.
        if (requestCode == 101 && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) requestLocation()
    }

    /** The newest last known location of the enabled providers, matched against the region outlines off the main thread. */
    fun requestLocation() {
        val lm = getSystemService(LocationManager::class.java)
        val location = try {
            // Only enabled providers are asked, and the fix with the largest time wins; with no
            // providers or no cached fixes the result is null.
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (_: SecurityException) {
            null
        }
        if (location == null) {
            runOnUiThread(DeferredActionRunnable(null, 0, this))
            return
        }
        // Scaled to hundredths of a degree like Region outlines; toInt truncates toward zero, so
        // 55.758 becomes 5575.
        val task = RegionMatchTask((location.latitude * 100).toInt(), (location.longitude * 100).toInt(), this)
        // Kept off the main thread, since matching scans the region outlines.
        Thread { task() }.start()
    }
}
