/*
 * Configures one feed widget for the launcher host. It reads the widget id from the launch intent
 * and shows the stored region, mode and message count. Region suggestions load on a background
 * thread through DeferredActionRunnable kind 2, and the Save button's ConfigClickListener kind 0
 * does the saving.
 */
package ru.jalnobex.app.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.RadioGroup
import app.common.AppPrefs
import app.threat.DeferredActionRunnable
import app.widget.ConfigClickListener
import ru.jalnobex.app.R

/** Settings of one feed widget: region, mode (full or statuses only) and how many messages. */
class FeedWidgetConfigActivity : Activity() {

    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Until Save, backing out tells the host not to add the widget.
        setResult(RESULT_CANCELED)
        // A missing extras bundle and a missing key both fall back to INVALID_APPWIDGET_ID, which
        // closes the screen at once.
        appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContentView(R.layout.activity_feed_widget_config)

        val region = findViewById<AutoCompleteTextView>(R.id.wf_region)
        val modeGroup = findViewById<RadioGroup>(R.id.wf_mode_group)
        val limitGroup = findViewById<RadioGroup>(R.id.wf_limit_group)

        // regionOf gives an empty string for a new widget, so the field starts empty.
        region.setText(AppPrefs.regionOf(appWidgetId))
        // Any stored mode other than "status", including the default "full", selects the full
        // button.
        modeGroup.check(if (AppPrefs.feedMode(appWidgetId) == "status") R.id.wf_mode_status else R.id.wf_mode_full)
        limitGroup.check(
            when (AppPrefs.prefs.getInt("wf_limit_$appWidgetId", 5)) {
                3 -> R.id.wf_limit_3
                10 -> R.id.wf_limit_10
                15 -> R.id.wf_limit_15
                else -> R.id.wf_limit_5
            }
        )

        // Region suggestions are the server's place regions, loaded off the main thread.
        Thread(DeferredActionRunnable(this, 2, region)).start()
        findViewById<Button>(R.id.wf_save).setOnClickListener(ConfigClickListener(region, this, modeGroup, limitGroup, 0))
    }
}
