/*
 * Saves a widget's settings from its configuration screen into preference keys suffixed with the
 * widget id, redraws the widget, and finishes the activity with RESULT_OK and that id. Choice 0
 * casts source and activity to the feed config types and reads a region, a display mode and an
 * item limit. Any other choice casts them to the map config types and reads zoom, scope, opacity,
 * softness, time window, sectors and the selected place.
 */
package app.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner

import app.common.AppPrefs

import ru.jalnobex.app.R
import ru.jalnobex.app.widget.FeedWidgetConfigActivity
import ru.jalnobex.app.widget.FeedWidgetProvider
import ru.jalnobex.app.widget.MapWidgetProvider
import ru.jalnobex.app.widget.WidgetConfigActivity

/** Save button of the feed widget config (choice 0) and of the map widget config (any other choice). */
class ConfigClickListener(
    private val source: View,
    private val activity: Activity,
    private val mode: RadioGroup,
    private val what: RadioGroup,
    private val choice: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (choice) {
            0 -> {
                // Null text is saved as an empty region.
                val region = (source as AutoCompleteTextView).text?.toString()?.trim() ?: ""
                val cfg = activity as FeedWidgetConfigActivity
                AppPrefs.prefs.edit().putString("wf_region_${cfg.appWidgetId}", region).apply()
                val feedMode = if (mode.checkedRadioButtonId == R.id.wf_mode_status) "status" else "full"
                AppPrefs.prefs.edit().putString("wf_mode_${cfg.appWidgetId}", feedMode).apply()
                // Any unmatched button, including none checked (-1), gives the default of 5 items.
                val limit = when (what.checkedRadioButtonId) {
                    R.id.wf_limit_3 -> 3
                    R.id.wf_limit_10 -> 10
                    R.id.wf_limit_15 -> 15
                    else -> 5
                }
                AppPrefs.prefs.edit().putInt("wf_limit_${cfg.appWidgetId}", limit).apply()
                val manager = AppWidgetManager.getInstance(cfg)
                // Draws this widget first, then refreshes every feed widget.
                FeedWidgetProvider.updateWidget(cfg, manager, cfg.appWidgetId)
                FeedWidgetProvider.refreshAll(cfg)
                val result = Intent().putExtra("appWidgetId", cfg.appWidgetId)
                cfg.setResult(Activity.RESULT_OK, result)
                cfg.finish()
            }

            else -> {
                // Each slider step adds 10 to a base of 50, so progress 3 gives zoom 80.
                val zoom = (source as SeekBar).progress * 10 + 50
                val cfg = activity as WidgetConfigActivity
                AppPrefs.prefs.edit().putInt("w_zoom_${cfg.appWidgetId}", zoom).apply()
                // This is true only when the w_all button is the one checked.
                val all = mode.checkedRadioButtonId == R.id.w_all
                AppPrefs.prefs.edit().putBoolean("w_all_${cfg.appWidgetId}", all).apply()
                val opacity = cfg.findViewById<SeekBar>(R.id.w_opacity).progress
                AppPrefs.prefs.edit().putInt("w_opacity_${cfg.appWidgetId}", opacity).apply()
                val soft = cfg.findViewById<CheckBox>(R.id.w_soft).isChecked
                AppPrefs.prefs.edit().putBoolean("w_soft_${cfg.appWidgetId}", soft).apply()
                val windows = WidgetConfigActivity.windowOptions
                val pos = cfg.findViewById<Spinner>(R.id.w_window).selectedItemPosition
                // Only positions 0 to 5 index windowOptions, and no selection (-1) falls back to
                // 180 minutes. The result is then clamped to 15..1440, so 2000 would be saved as
                // 1440.
                val windowMinutes = if (pos >= 0 && pos < 6) windows[pos] else 180
                AppPrefs.prefs.edit().putInt("w_window_${cfg.appWidgetId}", windowMinutes.coerceIn(15, 1440)).apply()
                val sectors = cfg.findViewById<CheckBox>(R.id.w_sectors).isChecked
                AppPrefs.prefs.edit().putBoolean("w_sectors_${cfg.appWidgetId}", sectors).apply()
                val place = cfg.selectedPlace
                // Without a selected place, the center, region, mode and target keys are not
                // written, so any values saved earlier remain.
                if (place != null) {
                    AppPrefs.prefs.edit().putString("w_center_${cfg.appWidgetId}", "${place.lon},${place.lat}").apply()
                    val region = place.region
                    AppPrefs.prefs.edit().putString("w_region_${cfg.appWidgetId}", region).apply()
                    if (what.checkedRadioButtonId == R.id.w_target_region) {
                        AppPrefs.setWidgetMode(cfg.appWidgetId, "region")
                        // A blank region falls back to the place name as the target.
                        AppPrefs.setWidgetTarget(cfg.appWidgetId, if (region.isBlank()) place.name else region)
                    } else {
                        AppPrefs.setWidgetMode(cfg.appWidgetId, "city")
                        AppPrefs.setWidgetTarget(cfg.appWidgetId, place.name)
                    }
                }
                // The result is set before rendering and finishing, so the activity closes with
                // RESULT_OK and the widget id.
                val result = Intent()
                result.putExtra("appWidgetId", cfg.appWidgetId)
                cfg.setResult(Activity.RESULT_OK, result)
                val manager = AppWidgetManager.getInstance(cfg)
                MapWidgetProvider.renderWidget(cfg, manager, cfg.appWidgetId)
                cfg.finish()
            }
        }
    }
}
