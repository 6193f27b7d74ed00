/*
 * Feeds rows to the feed widget's list. onDataSetChanged loads up to the saved limit of items for
 * the widget's region, and getCount and getViewAt read that list to build one row per item. Each
 * row's content and click extras come from its FeedItem and from the widget's saved feed mode.
 */
package app.widget

import android.content.Context
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import app.common.AppPrefs

import app.threat.FeedItem
import app.threat.ThreatApi

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import ru.jalnobex.app.R

class WidgetListFactory(
    private val context: Context,
    private val widgetId: Int
) : RemoteViewsService.RemoteViewsFactory {
    private var items = listOf<FeedItem>()
    /**
     * Server timestamps are parsed as UTC, while the display formats use the device's time zone.
     */
    private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dayTimeFormat = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())

    override fun onCreate() {}

    override fun onDataSetChanged() {
        // Falls back to the first default region when this widget has none.
        val region = AppPrefs.regionOf(widgetId).ifBlank { AppPrefs.defaultRegions().firstOrNull().orEmpty() }
        // No region, or a failed fetch, leaves the list empty instead of throwing.
        items = if (region.isBlank()) emptyList() else try {
            val limit = AppPrefs.prefs.getInt("wf_limit_$widgetId", 5)
            ThreatApi.fetchRegionFeed(limit, region, AppPrefs.sourcesParam())
        } catch (_: Exception) { emptyList() }
    }

    override fun onDestroy() { items = emptyList() }

    override fun getCount() = items.size

    override fun getViewAt(pos: Int): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.widget_feed_item)
        // A position past the end of the list gives an empty row layout.
        val it = items.getOrNull(pos) ?: return rv
        val status = AppPrefs.feedMode(widgetId) == "status"
        val col = it.color
        // Tint the whole row background with the item's colour.
        rv.setInt(R.id.wf_row, "setBackgroundColor", col)
        rv.setTextViewText(R.id.wf_level, if (it.levelLabel.isNullOrBlank()) "" else it.levelLabel)
        rv.setTextColor(R.id.wf_level, android.graphics.Color.WHITE)
        rv.setTextViewText(R.id.wf_type, it.typeLabel)
        val date = try {
            // Cuts off the fraction and any plus-sign offset, so a time part of
            // "10:20:30.500+03:00" is parsed as "10:20:30" UTC.
            isoDateFormat.parse(it.ts.substringBefore('.').substringBefore('+').trim())
        } catch (_: Exception) { null }
        // Items younger than 86,400,000 ms (24 hours) show HH:mm and older ones show dd.MM HH:mm.
        // A time that could not be parsed shows nothing.
        val ts = date?.let { if (System.currentTimeMillis() - it.time < 86_400_000L) timeFormat.format(it) else dayTimeFormat.format(it) } ?: ""
        rv.setTextViewText(R.id.wf_time, ts)
        if (status) {
            rv.setViewVisibility(R.id.wf_msg, android.view.View.GONE)
        } else {
            rv.setViewVisibility(R.id.wf_msg, android.view.View.VISIBLE)
            // A blank message falls back to the type label.
            rv.setTextViewText(R.id.wf_msg, it.text.ifBlank { it.typeLabel })
        }
        // Clicks on the message and the level carry the item's region as a fill-in extra.
        val open = android.content.Intent().apply {
            putExtra("feed_region", it.region)
        }
        rv.setOnClickFillInIntent(R.id.wf_msg, open)
        rv.setOnClickFillInIntent(R.id.wf_level, open)
        // The open button appears, with an open_url extra, only when the item has a URL.
        if (it.url.isNullOrBlank()) {
            rv.setViewVisibility(R.id.wf_open, android.view.View.GONE)
        } else {
            rv.setViewVisibility(R.id.wf_open, android.view.View.VISIBLE)
            val openUrl = android.content.Intent().apply {
                putExtra("open_url", it.url)
            }
            rv.setOnClickFillInIntent(R.id.wf_open, openUrl)
        }
        return rv
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount() = 1
    /**
     * Ids are row positions, so they change when the list reorders.
     */
    override fun getItemId(pos: Int) = pos.toLong()
    override fun hasStableIds() = false
}
