package androidx.work

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * The app's preferences: the shared SharedPreferences (set at start-up) and the widget settings
 * read from it.
 */
object B_2 {

    lateinit var a: SharedPreferences

    /** Feed widget region. */
    fun X(id: Int): String = a.getString("wf_region_$id", "") ?: ""

    /** Home regions as a list. */
    fun Z(): List<String> = (a.getStringSet("home_regions", emptySet()) ?: emptySet()).toList()

    /** Feed widget mode, "full" or "status". */
    fun W(id: Int): String = a.getString("wf_mode_$id", "full") ?: "full"

    /** Chosen sources joined for the API's src parameter. */
    fun l0(): String = (a.getStringSet("sources", emptySet()) ?: emptySet()).joinToString(",")

    /** Map widget center, "lon,lat". */
    fun o0(id: Int): String = a.getString("w_center_$id", "") ?: ""

    /** Map widget opacity, percent. */
    fun p0(id: Int): Int = a.getInt("w_opacity_$id", 80)

    /** Map widget target kind, "city" or "region". */
    fun q0(id: Int): String = a.getString("w_mode_$id", "region") ?: "region"

    /** Map widget time window, minutes. */
    fun r0(id: Int): Int = a.getInt("w_window_$id", 180)

    /** Map widget zoom, percent. */
    fun s0(id: Int): Int = a.getInt("w_zoom_$id", 100)

    fun setWidgetMode(id: Int, mode: String) {
        a.edit { putString("w_mode_$id", mode) }
    }

    fun setWidgetTarget(id: Int, target: String) {
        a.edit { putString("w_geo_$id", target) }
    }

    fun M(v: Int, lo: Int, hi: Int): Int = if (v < lo) lo else if (v > hi) hi else v

    fun G(size: Int, offset: Int, count: Int) {
        if ((offset or count) < 0 || offset > size || size - offset < count) {
            throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$count")
        }
    }
}
