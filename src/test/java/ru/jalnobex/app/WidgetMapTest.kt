/*
 * Drives the map widget provider, its background render and refresh tasks, and its config activity
 * against served events. MapWidgetProvider keeps static maps of rendered bitmaps, widget data and
 * in-flight work, and MapProjection and StatusCache keep fetch state. For that reason setUp clears
 * all of this state, and the @After step waits for in-flight tasks before the next test starts.
 * Map checks read the centre pixel of the drawn bitmap, which needs native graphics.
 */
package ru.jalnobex.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import app.common.AppPrefs
import app.widget.MapProjection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.jalnobex.app.widget.MapWidgetProvider
import ru.jalnobex.app.widget.WidgetConfigActivity
import shared.StatusCache
import tasks.RegionDataTask

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetMapTest : ServerTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val awm get() = shadowOf(AppWidgetManager.getInstance(app))

    @Before
    fun setUp() {
        // Белгород appears twice, once as "г. Белгород", and the suggestions show it only once;
        // Шебекино and Курск carry coordinates.
        events(
            ev("Белгородская область", "Белгород", "bpla"), ev("Белгородская область", "г. Белгород", "bpla"),
            ev("Белгородская область", "Шебекино", "pvo", lat = 50.4, lon = 36.9), ev("Курская область", "Курск", "pvo", lat = 51.7, lon = 36.2),
        )
        // The maps are cleared while holding the MapWidgetProvider lock, the same lock that
        // settle() takes when it reads the in-flight sets.
        synchronized(MapWidgetProvider) {
            MapWidgetProvider.renderedMaps.clear(); MapWidgetProvider.widgetData.clear()
            MapWidgetProvider.rendersInFlight.clear(); MapWidgetProvider.refreshesInFlight.clear()
        }
        MapProjection.placeholder = emptyMap(); MapProjection.lastTime = 0
        StatusCache.lastFetchTime = 0; StatusCache.statusText = null
    }

    /**
     * Without this wait, a task from one test could finish after the next setUp and write into the
     * state it just cleared.
     */
    @After
    fun settle() = waitFor { synchronized(MapWidgetProvider) { MapWidgetProvider.rendersInFlight.isEmpty() && MapWidgetProvider.refreshesInFlight.isEmpty() } }

    /** Delivers the action as the manifest receiver gets it; the background tasks' own refreshes wait for idle(). */
    private fun send(action: String, id: Int = 0) =
        MapWidgetProvider().onReceive(app, Intent(app, MapWidgetProvider::class.java).setAction("ru.jalnobex.app.$action").putExtra("widget_id", id))
    private fun text(id: Int, view: Int) = awm.getViewFor(id).findViewById<TextView>(view).text.toString()
    private fun overlay(id: Int) = listOf(R.id.widget_city_emoji, R.id.widget_city_name, R.id.widget_city_status).map { text(id, it) }
    /** Whether the widget's map has about [rgb] at its centre. */
    private fun centre(id: Int, rgb: Int): Boolean {
        val bmp = (awm.getViewFor(id).findViewById<ImageView>(R.id.widget_bg).drawable as BitmapDrawable).bitmap
        val c = bmp.getPixel(bmp.width / 2, bmp.height / 2)
        // Sums the absolute differences of the blue, green and red bytes (shifts 0, 8 and 16;
        // alpha is ignored) and accepts a total under 9; for example, 0xfbc02d against 0xfcc02b
        // gives 1 + 0 + 2 = 3, a match.
        return (0..16 step 8).sumOf { Math.abs((rgb shr it and 255) - (c shr it and 255)) } < 9
    }

    @Test
    fun widgetDrawsOutlinesThenServerMap() {
        // The region levels are in (RegionDataTask), the server map is not: the outlines, filled by level.
        RegionDataTask(app, 2).run()
        // The served events now carry an enabled widget_ad, whose text later replaces the status
        // line.
        events(ev("Белгородская область", "Шебекино", "pvo"), extra = "\"widget_ad\":{\"enabled\":true,\"text\":\"Скидки\"}")
        val id = awm.createWidget(MapWidgetProvider::class.java, R.layout.widget_map)
        assertTrue(centre(id, 0xfbc02d))
        // Before the server map arrives, the status line holds the default prompt and the place
        // overlay is hidden.
        assertEquals("Карта угроз · нажмите, чтобы открыть", text(id, R.id.widget_city))
        assertEquals(View.GONE, awm.getViewFor(id).findViewById<View>(R.id.widget_city_overlay).visibility)
        // MapRenderTask's refresh redraws from the server map; the enabled widget message becomes the status line.
        waitFor { centre(id, 0xe8eef2) && StatusCache.statusText != null }
        send("ACTION_WIDGET_REFRESH")
        assertEquals("Скидки", text(id, R.id.widget_city))
    }

    @Test
    fun overlayShowsThePlaceOrRegionLevel() {
        val (city, region) = awm.createWidgets(MapWidgetProvider::class.java, R.layout.widget_map, 2).toList()
        AppPrefs.setWidgetMode(city, "city"); AppPrefs.setWidgetTarget(city, "Белгород")
        AppPrefs.setWidgetMode(region, "region"); AppPrefs.setWidgetTarget(region, "Курская область")
        // The Белгород missile event is 6 minutes old; Рыльск has only an all-clear.
        events(ev("Белгородская область", "Белгород", "missile", ago = 6), ev("Курская область", "Курск", "bpla"),
            ev("Курская область", "Рыльск", "clear"))
        send("ACTION_WIDGET_REFRESH")
        // Right after the refresh, the overlay shows a pin and an ellipsis until the level
        // arrives.
        assertEquals(listOf("📍", "Белгород", "…"), overlay(city))
        waitFor { text(city, R.id.widget_city_status) != "…" && text(region, R.id.widget_city_status) != "…" }
        // A missile makes the place КРИТИЧНО; the region with a bpla event is ОПАСНО, and Рыльск's
        // clear event does not lower it.
        assertEquals(listOf("🔴", "Белгород", "КРИТИЧНО"), overlay(city))
        assertEquals(listOf("🔴", "Курская область", "ОПАСНО"), overlay(region))
        assertTrue(text(city, R.id.widget_city_updated).startsWith("обновл. "))
        // A place with only an отбой is calm.
        AppPrefs.setWidgetTarget(city, "Рыльск")
        send("ACTION_WIDGET_REFRESH")
        waitFor { text(city, R.id.widget_city_status) == "спокойно" }
        assertEquals("🟢", text(city, R.id.widget_city_emoji))
    }

    @Test
    fun zoomStaysWithinBoundsAndTickSetsNextAlarm() {
        val id = awm.createWidget(MapWidgetProvider::class.java, R.layout.widget_map)
        // Each step moves the zoom by 30 within 50..200: 190 + 30 stops at 200, and after 80 − 30
        // = 50 another OUT stays at 50.
        val zooms = listOf("IN", "IN", "IN", "IN", "OUT", "OUT", "OUT", "OUT", "OUT", "OUT").map {
            send("ACTION_WIDGET_ZOOM_$it", id); AppPrefs.widgetZoom(id)
        }
        assertEquals(listOf(130, 160, 190, 200, 170, 140, 110, 80, 50, 50), zooms)
        // A zoom sent for an invalid widget id must not throw.
        send("ACTION_WIDGET_ZOOM_IN", AppWidgetManager.INVALID_APPWIDGET_ID)
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        send("ACTION_WIDGET_TICK")
        val next = alarms.peekNextScheduledAlarm()!!
        // The next tick lands about three minutes ahead; the 170–180 s window allows for the time
        // the test itself takes.
        assertTrue(next.triggerAtTime - System.currentTimeMillis() in 170_000..180_000)
        assertEquals("ru.jalnobex.app.ACTION_WIDGET_TICK", shadowOf(next.operation).savedIntent.action)
        MapWidgetProvider().onDisabled(app)
        assertEquals(null, alarms.peekNextScheduledAlarm())
    }

    private fun config(id: Int) = Robolectric.buildActivity(WidgetConfigActivity::class.java,
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()

    @Test
    fun configSavesEverySettingAndReopensWithThePlace() {
        val id = awm.createWidget(MapWidgetProvider::class.java, R.layout.widget_map)
        val a = config(id)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        val place = a.findViewById<AutoCompleteTextView>(R.id.w_place)
        // Both the suggestions and the preview load asynchronously.
        waitFor { place.adapter != null && a.findViewById<ImageView>(R.id.w_preview).drawable != null }
        place.onItemClickListener.onItemClick(null, null, 0, 0) // picks the first suggestion, Белгород
        // Progress 10 is saved as a zoom of 150 and shows as 10 again on reopen.
        a.findViewById<SeekBar>(R.id.w_zoom).progress = 10
        // Checking w_home saves mode region and w_all false.
        a.findViewById<RadioGroup>(R.id.w_mode_group).check(R.id.w_home)
        a.findViewById<SeekBar>(R.id.w_opacity).progress = 50
        a.findViewById<CheckBox>(R.id.w_soft).isChecked = false
        a.findViewById<CheckBox>(R.id.w_sectors).isChecked = true
        // Position 1 saves a window of 60.
        a.findViewById<Spinner>(R.id.w_window).setSelection(1)
        a.findViewById<View>(R.id.w_save).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(id, shadowOf(a).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(a.isFinishing)
        // The map must hold exactly these w_ keys, so an extra or missing setting fails; the
        // picked place supplies its region and the centre string.
        assertEquals(mapOf("w_zoom_$id" to 150, "w_all_$id" to false, "w_opacity_$id" to 50, "w_soft_$id" to false,
            "w_window_$id" to 60, "w_sectors_$id" to true, "w_center_$id" to "36.6,50.6", "w_region_$id" to "Белгородская область",
            "w_mode_$id" to "region", "w_geo_$id" to "Белгородская область"), AppPrefs.prefs.all.filterKeys { it.startsWith("w_") })
        // In region mode the overlay names the region, not the place.
        assertEquals("Белгородская область", text(id, R.id.widget_city_name))

        val again = config(id)
        // selectedPlace is restored from the saved settings only after the places load.
        waitFor { again.selectedPlace != null }
        assertEquals("Белгород", again.findViewById<AutoCompleteTextView>(R.id.w_place).text.toString())
        assertEquals(10, again.findViewById<SeekBar>(R.id.w_zoom).progress)
        assertEquals(1, again.findViewById<Spinner>(R.id.w_window).selectedItemPosition)
    }

    @Test
    fun suggestionsFilterByNameAndRegionWithoutDuplicates() {
        val a = config(awm.createWidget(MapWidgetProvider::class.java, R.layout.widget_map))
        val place = a.findViewById<AutoCompleteTextView>(R.id.w_place)
        waitFor { place.adapter != null }
        fun shown(q: String): List<Any> {
            var done = false
            // The filter reports completion through its callback, which sets done, and the test
            // waits for that before reading the adapter.
            place.adapter.let { it as android.widget.Filterable }.filter.filter(q) { done = true }
            waitFor { done }
            return (0 until place.adapter.count).map { place.adapter.getItem(it) }
        }
        // Matches work by place name and by region name: Шебекино is listed for its region, and
        // Белгород appears once despite г. Белгород.
        assertEquals(listOf("Белгород · Белгородская область", "Шебекино · Белгородская область"), shown("белгород"))
        assertEquals(listOf("Курск · Курская область"), shown("КУРСК"))
        // An empty query lists all three distinct places.
        assertEquals(3, shown("").size)
        assertEquals(emptyList<Any>(), shown("zzz"))
    }
}
