/*
 * Exercises the feed widget end to end under Robolectric: the provider draws the header,
 * FeedRemoteViewsService's factory builds rows from the served events, and the config activity
 * writes per-widget wf_ keys into AppPrefs. Each test starts from three events at whole-minute
 * offsets, with Курская область as the home region. Rows are read the way a widget host reads
 * them, by applying each RemoteViews to a real view.
 */
package ru.jalnobex.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.RadioGroup
import android.widget.TextView
import app.common.AppPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.jalnobex.app.widget.FeedRemoteViewsService
import ru.jalnobex.app.widget.FeedWidgetConfigActivity
import ru.jalnobex.app.widget.FeedWidgetProvider

class WidgetFeedTest : ServerTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val awm get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * The time is rounded down to a whole minute so that an event's time and its HH:mm row text
     * match exactly; for example, 12:34:56.789 becomes 12:34:00.000.
     */
    private val now = System.currentTimeMillis() / 60_000 * 60_000

    /** An event at a whole minute [ago], so its row time is known. */
    private fun evAt(region: String, place: String, type: String, ago: Int) =
        ev(region, place, type).replace("\"ago\":5", "\"ts\":\"${Date(now - ago * 60_000L).toInstant()}\"")
    /**
     * Formats the same instant that evAt writes, in the default locale, giving the row text to
     * compare with.
     */
    private fun at(ago: Int) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now - ago * 60_000L))

    @Before
    fun setUp() {
        events(evAt("Курская область", "Курск", "pvo", 30), evAt("Курская область", "Рыльск", "bpla", 10), evAt("Белгородская область", "Белгород", "missile", 20))
        // A widget with no region of its own falls back to this home region, which is why new
        // widgets title themselves Курская область; commit() writes it before any widget draws.
        AppPrefs.prefs.edit().putStringSet("home_regions", setOf("Курская область")).commit()
    }

    private fun widget() = awm.createWidget(FeedWidgetProvider::class.java, R.layout.widget_feed)
    private fun title(id: Int) = awm.getViewFor(id).findViewById<TextView>(R.id.wf_title).text.toString()

    /** The rows as the host shows them: level, type, time, message (null when hidden). */
    private fun rows(id: Int): List<List<String?>> {
        val service = Robolectric.buildService(FeedRemoteViewsService::class.java).create().get()
        // Calls onDataSetChanged as a host would, before reading the count and the rows.
        val factory = service.onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        factory.onDataSetChanged()
        return (0 until factory.count).map { i ->
            val row = factory.getViewAt(i).apply(app, null)
            // The level label must stand out from the row tinted with the item's colour.
            assertNotEquals((row.background as ColorDrawable).color, row.findViewById<TextView>(R.id.wf_level).currentTextColor)
            // A hidden view reads as null, so the message that status mode hides shows up as null
            // in the expected list.
            listOf(R.id.wf_level, R.id.wf_type, R.id.wf_time, R.id.wf_msg).map { v ->
                row.findViewById<TextView>(v).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
            }
        }
    }

    @Test
    fun listsTheRegionNewestFirstAndStatusModeHidesMessages() {
        val id = widget()
        assertEquals("Курская область", title(id))
        // Rows are newest first: Рыльск at 10 minutes comes before Курск at 30, and the Белгород
        // event is left out; bpla maps to опасность and pvo to внимание.
        assertEquals(listOf(listOf("опасность", "БПЛА", at(10), "bpla Рыльск"), listOf("внимание", "работа ПВО", at(30), "pvo Курск")), rows(id))
        // Status mode on Белгородская область with a limit of 3 leaves a single row, with no
        // message.
        AppPrefs.prefs.edit().putString("wf_mode_$id", "status").putString("wf_region_$id", "Белгородская область").putInt("wf_limit_$id", 3).commit()
        assertEquals(listOf(listOf("высокая опасность", "ракетная опасность", at(20), null)), rows(id))
        // A blank widget region and no home region: no rows, and the header says so.
        AppPrefs.prefs.edit().remove("home_regions").putString("wf_region_$id", "").commit()
        assertEquals(emptyList<Any>(), rows(id))
        assertEquals("Сообщения", title(widget()))
    }

    @Test
    fun refreshRedrawsThatWidgetAndTheAlarmTicks() {
        val (id, other) = awm.createWidgets(FeedWidgetProvider::class.java, R.layout.widget_feed, 2).toList()
        AppPrefs.prefs.edit().putString("wf_region_$id", "Белгородская область").putString("wf_region_$other", "Белгородская область")
            .putString("wf_mode_$id", "status").commit()
        // A refresh that names a widget redraws only that widget; the other one keeps its old
        // Курская title even though its saved region has changed.
        FeedWidgetProvider().onReceive(app, Intent("ru.jalnobex.app.ACTION_FEED_REFRESH").putExtra("widget_id", id))
        assertEquals("Белгородская область · статусы", title(id))
        assertEquals("Курская область", title(other))
        // A tick carries no widget id and redraws the other widget as well.
        FeedWidgetProvider().onReceive(app, Intent("ru.jalnobex.app.ACTION_FEED_TICK"))
        assertEquals("Белгородская область", title(other))

        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        FeedWidgetProvider().onEnabled(app)
        val next = alarms.peekNextScheduledAlarm()!!
        // onEnabled sets a repeating tick every 180 000 ms, which is three minutes, and onDisabled
        // cancels it.
        assertEquals(180_000L, next.interval)
        assertEquals("ru.jalnobex.app.ACTION_FEED_TICK", shadowOf(next.operation).savedIntent.action)
        FeedWidgetProvider().onDisabled(app)
        assertEquals(null, alarms.peekNextScheduledAlarm())
    }

    @Test
    fun configSuggestsServerRegionsAndSaves() {
        val id = widget()
        val a = Robolectric.buildActivity(FeedWidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        // Until Save is pressed the result stays RESULT_CANCELED, so backing out does not place
        // the widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        val region = a.findViewById<AutoCompleteTextView>(R.id.wf_region)
        // The adapter is set only after the regions load, so the test polls for it.
        waitFor { region.adapter != null }
        // The list holds the distinct event regions, with Белгородская before Курская, which
        // differs from the event order.
        assertEquals(listOf("Белгородская область", "Курская область"), (0 until region.adapter.count).map { region.adapter.getItem(it) })
        // The surrounding spaces are trimmed on save, as the stored region shows.
        region.setText(" Белгородская область ")
        a.findViewById<RadioGroup>(R.id.wf_mode_group).check(R.id.wf_mode_status)
        a.findViewById<RadioGroup>(R.id.wf_limit_group).check(R.id.wf_limit_10)
        a.findViewById<View>(R.id.wf_save).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(id, shadowOf(a).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(a.isFinishing)
        assertEquals(listOf("Белгородская область", "status", 10), listOf(AppPrefs.regionOf(id), AppPrefs.feedMode(id), AppPrefs.prefs.getInt("wf_limit_$id", 0)))
        assertEquals("Белгородская область · статусы", title(id))
    }
}
