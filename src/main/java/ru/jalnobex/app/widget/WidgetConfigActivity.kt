package ru.jalnobex.app.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import app.common.AppPrefs
import app.threat.NotifyToggleListener
import app.threat.Place
import app.threat.TaskRunnable
import app.threat.ThreatApi
import app.widget.ConfigClickListener
import app.widget.WidgetBitmapTask
import ru.jalnobex.app.R

/** Settings of one map widget: zoom, zones, place, opacity, edge fade, window and sectors, with a preview. */
class WidgetConfigActivity : Activity() {

    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    /** The place chosen from the suggestions; null until one is picked. */
    var selectedPlace: Place? = null

    val handler = Handler(Looper.getMainLooper())

    private lateinit var zoom: SeekBar
    private lateinit var windowSpinner: Spinner
    private lateinit var sectors: CheckBox
    private lateinit var placeText: AutoCompleteTextView
    private lateinit var preview: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Until Save, backing out tells the host not to add the widget.
        setResult(RESULT_CANCELED)
        appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContentView(R.layout.activity_widget_config)

        zoom = findViewById(R.id.w_zoom)
        windowSpinner = findViewById(R.id.w_window)
        sectors = findViewById(R.id.w_sectors)
        placeText = findViewById(R.id.w_place)
        preview = findViewById(R.id.w_preview)
        val modeGroup = findViewById<RadioGroup>(R.id.w_mode_group)
        val targetGroup = findViewById<RadioGroup>(R.id.w_target_group)

        // The stored values, as ConfigClickListener saves them.
        val prefs = AppPrefs.prefs
        zoom.progress = (AppPrefs.widgetZoom(appWidgetId) - 50) / 10
        modeGroup.check(if (prefs.getBoolean("w_all_$appWidgetId", true)) R.id.w_all else R.id.w_home)
        targetGroup.check(if (AppPrefs.widgetMode(appWidgetId) == "region") R.id.w_target_region else R.id.w_target_city)
        findViewById<SeekBar>(R.id.w_opacity).progress = AppPrefs.widgetOpacity(appWidgetId)
        findViewById<CheckBox>(R.id.w_soft).isChecked = prefs.getBoolean("w_soft_$appWidgetId", true)
        sectors.isChecked = prefs.getBoolean("w_sectors_$appWidgetId", false)
        windowSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            windowOptions.map { if (it < 60) "$it мин" else "${it / 60} ч" })
        windowSpinner.setSelection(windowOptions.indexOf(AppPrefs.widgetWindow(appWidgetId)).takeIf { it >= 0 } ?: windowOptions.indexOf(180))

        sectors.setOnCheckedChangeListener(NotifyToggleListener(this, 1))
        findViewById<Button>(R.id.w_save).setOnClickListener(ConfigClickListener(zoom, this, modeGroup, targetGroup, 1))

        // Places come from the server; TaskRunnable kind 1 wires the suggestions and preselects the
        // saved centre.
        val initialPlace = AppPrefs.widgetCenter(appWidgetId)
        Thread {
            val places = ThreatApi.fetchPlaces()
            handler.post(TaskRunnable(this, places, placeText, initialPlace))
        }.start()
    }

    /** Called once the places are in: the field stops saying it is loading. */
    fun refreshUi() {
        placeText.hint = getString(R.string.w_place_hint)
        refreshPreview()
    }

    /** Loads the server map for the current choices into the preview. */
    fun refreshPreview() {
        val pos = windowSpinner.selectedItemPosition
        val windowMinutes = if (pos >= 0 && pos < windowOptions.size) windowOptions[pos] else 180
        // The same scale-to-level mapping as the widget (WidgetHelper.updateMapWidget).
        val zoomLevel = AppPrefs.clamp(((zoom.progress * 10) * 5.0 / 150.0 + 3).toInt(), 3, 9)
        // Without a chosen place the widget's default centre is shown.
        val place = selectedPlace
        Thread(WidgetBitmapTask(windowMinutes, zoomLevel, place?.lon ?: 37.0, place?.lat ?: 53.0, sectors.isChecked, this, preview)).start()
    }

    companion object {
        /** The time windows offered, in minutes. */
        val windowOptions = listOf(30, 60, 180, 360, 720, 1440)
    }
}
