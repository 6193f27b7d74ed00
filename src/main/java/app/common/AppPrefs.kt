package app.common

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * The app's preferences: the shared SharedPreferences (set at start-up) and the widget settings
 * read from it.
 */
object AppPrefs {

    lateinit var prefs: SharedPreferences

    /** Feed widget region. */
    fun regionOf(id: Int): String = prefs.getString("wf_region_$id", "") ?: ""

    /** Home regions as a list. */
    fun defaultRegions(): List<String> = (prefs.getStringSet("home_regions", emptySet()) ?: emptySet()).toList()

    /** Feed widget mode, "full" or "status". */
    fun feedMode(id: Int): String = prefs.getString("wf_mode_$id", "full") ?: "full"

    /** Chosen sources joined for the API's src parameter. */
    fun sourcesParam(): String = (prefs.getStringSet("sources", emptySet()) ?: emptySet()).joinToString(",")

    /** Map widget center, "lon,lat". */
    fun widgetCenter(id: Int): String = prefs.getString("w_center_$id", "") ?: ""

    /** Map widget opacity, percent. */
    fun widgetOpacity(id: Int): Int = prefs.getInt("w_opacity_$id", 80)

    /** Map widget target kind, "city" or "region". */
    fun widgetMode(id: Int): String = prefs.getString("w_mode_$id", "region") ?: "region"

    /** Map widget time window, minutes. */
    fun widgetWindow(id: Int): Int = prefs.getInt("w_window_$id", 180)

    /** Map widget zoom, percent. */
    fun widgetZoom(id: Int): Int = prefs.getInt("w_zoom_$id", 100)

    fun setWidgetMode(id: Int, mode: String) {
        prefs.edit { putString("w_mode_$id", mode) }
    }

    fun setWidgetTarget(id: Int, target: String) {
        prefs.edit { putString("w_geo_$id", target) }
    }

    fun clamp(v: Int, lo: Int, hi: Int): Int = if (v < lo) lo else if (v > hi) hi else v

    fun checkOffsetAndCount(size: Int, offset: Int, count: Int) {
        if ((offset or count) < 0 || offset > size || size - offset < count) {
            throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$count")
        }
    }
}
