/*
 * Runs one threat-alert check: it reads the notification settings and the tracked regions and
 * cities from AppPrefs, fetches current threat levels, compares each place with the levels saved
 * by the previous run, and posts one notification per place whose level rose or fell back to calm.
 * refresh does everything in a single pass, in this order: fetch, build the next snapshot, compute
 * status and alerts, store the summary and snapshot, refresh the ongoing notification, then post
 * alerts. The "last_threats" JSON snapshot is the only state carried between calls. Its key
 * prefixes ("r:", "rt:", "c:", "ct:", "cr:") must stay stable. The companion formatters decide
 * whether a level change produces text at all.
 */
package app.common

import analytics.AnalyticsLogger
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import app.threat.RegionNormalizer
import app.threat.ThreatApi
import org.json.JSONObject
import ru.jalnobex.app.MainActivity
import ru.jalnobex.app.push.ThreatMonitorService

/**
 * Keeps no state of its own. The Context is used only for the notification service and for
 * building PendingIntents.
 */
class RegionAlertRefresher(private val context: Context) {

    /** Результат одного refresh. */
    enum class RefreshResult {
        /** Проверка выполнена. */
        OK,
        /** Не удалось получить данные о тревогах — стоит повторить. */
        RETRY,
        /** Проверять не нужно (уведомления выключены или нет регионов и городов). */
        SKIP
    }

    /**
     * Returns SKIP before any network call, RETRY when both fetches came back empty, and OK
     * otherwise, even when no alert was posted.
     */
    fun refresh(): RefreshResult {
        if (!AppPrefs.prefs.getBoolean("notify_enabled", true)) return RefreshResult.SKIP

        // Regions are normalized so they match regionThreats keys and snapshot keys. Cities are
        // only lowercased and trimmed here and are normalized later with PlaceNameNormalizer.
        val regions = AppPrefs.prefs.getStringSet("home_regions", emptySet()).orEmpty().map { RegionNormalizer.normalize(it) }.toSet()
        val cities = AppPrefs.prefs.getStringSet("home_cities", emptySet()).orEmpty().map {
            it.lowercase().trim()
        }.toSet()
        if (regions.isEmpty() && cities.isEmpty()) return RefreshResult.SKIP

        // Scope defaults to 2. Scope 1 ignores regions and tracks cities only. Scope 2 uses the
        // strict formatter, and any other value uses formatThreatLine.
        val scope = AppPrefs.prefs.getInt("notify_scope", 2)
        if (scope == 1 && cities.isEmpty()) return RefreshResult.SKIP
        val useRegions = scope != 1 && regions.isNotEmpty()

        // Region threats are fetched even when only cities are tracked, because a calm city can be
        // promoted to its region's level.
        val regionThreats = if (useRegions || cities.isNotEmpty()) {
            ThreatApi.fetchRegionThreats(AppPrefs.sourcesParam())
        } else {
            emptyMap()
        }
        val movement = if (cities.isNotEmpty()) {
            ThreatApi.fetchPlaceThreats(180, AppPrefs.sourcesParam(), cities)
        } else emptyMap()
        if (useRegions || cities.isNotEmpty()) {
            // Оба запроса вернули пустой Map — данных нет, повторить позже
            if (regionThreats.isEmpty() && movement.isEmpty()) return RefreshResult.RETRY
        }

        // A missing or unparsable snapshot falls back to an empty object, so every previous level
        // defaults to 1 and any current level of 2 or more is reported as new.
        val lastJson = try { JSONObject(AppPrefs.prefs.getString("last_threats", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
        // The next snapshot is built from scratch. A place missing from this fetch is dropped and
        // reads as level 1 on the next run.
        val nextJson = JSONObject()
        val newAlerts = mutableMapOf<String, Alert>()
        val status = mutableListOf<Triple<String, Int, String>>() // name, level, label

        // Every fetched region is recorded, not just the tracked ones.
        regionThreats.forEach { (key, info) ->
            nextJson.put("r:$key", info.current)
            nextJson.put("rt:$key", info.lastType)
        }
        movement.forEach { (key, mt) ->
            val place = PlaceNameNormalizer.normalize(key)
            nextJson.put("c:$place", mt.cur)
            nextJson.put("ct:$place", mt.lastType)
        }

        if (scope != 1) {
            for (key in regions) {
                val info = regionThreats[key]
                // A tracked region missing from the response counts as calm. If it was at 2 or
                // more before, this produces an all-clear.
                val cur = info?.current ?: 1
                val prevCur = lastJson.optInt("r:$key", 1)
                val lastType = info?.lastType ?: ""

                // The display name comes from the API name first, then from the catalog entry
                // whose normalized name equals the key, then from the key itself.
                val place = when {
                    info?.regionName != null -> info.regionName
                    else -> RegionNormalizer.regions.firstOrNull { RegionNormalizer.normalize(it.name) == key }?.name ?: key
                }
                val label = info?.label ?: "спокойно"
                status.add(Triple(place, cur, label))

                val text = if (scope == 2) formatThreatLineStrict(cur, prevCur, place, label, lastType)
                else formatThreatLine(cur, prevCur, place, label, lastType)
                if (text != null) {
                    // The source link and text are attached only when the level rose into alarm.
                    // All-clear alerts open the app instead.
                    val highLevel = cur >= 2 && cur > prevCur
                    newAlerts["r:$key"] = Alert(text, if (highLevel) info?.sourceUrl.orEmpty() else "", if (highLevel) info?.sourceText.orEmpty() else "")
                }
            }
        }

        for (raw in cities) {
            val place = PlaceNameNormalizer.normalize(raw)
            // The normalized name is tried as a key first. If that misses, the keys are scanned
            // for one that normalizes to the same name.
            val mt = movement[place] ?: movement.entries
                .firstOrNull { PlaceNameNormalizer.normalize(it.key) == place }?.value
            val movementLevel = mt?.cur ?: 1
            val prevMovement = lastJson.optInt("c:$place", 1)
            // The city's region comes from its movement entry or, failing that, from the previous
            // snapshot. It is written forward each run so the city keeps its region while absent
            // from movement data.
            val region = when {
                mt != null && mt.region.isNotBlank() -> RegionNormalizer.normalize(mt.region).also {
                    nextJson.put("cr:$place", it)
                }
                else -> lastJson.optString("cr:$place", "").also { if (it.isNotEmpty()) nextJson.put("cr:$place", it) }
            }
            // The region is consulted only when the city itself is calm. City 1 with region 3
            // gives cur 3, promoted. City 2 ignores the region and gives cur 2.
            val regionLevel = if (movementLevel <= 1 && region.isNotEmpty()) {
                regionThreats[region]?.current ?: 1
            } else 1
            val cur = if (regionLevel >= 2) regionLevel else movementLevel
            val promotedFromRegion = regionLevel >= 2 && movementLevel <= 1
            // When regions are in use, a city inside a tracked region gets no status line or
            // alert, because the region entry already covers it. Its "cr:" entry is still saved.
            if (scope != 1 && region.isNotEmpty() && region in regions) {
                continue
            }
            val label = when {
                mt != null -> mt.place
                // Without a movement entry, the label is the normalized name with its first letter
                // capitalized.
                place.isNotEmpty() -> place.replaceFirstChar { it.uppercase() }
                else -> place
            }
            val statusLabel = if (promotedFromRegion) {
                val reg = regionThreats[region]
                reg?.label ?: mt?.label ?: "спокойно"
            } else {
                mt?.label ?: "спокойно"
            }
            status.add(Triple(label, cur, statusLabel))

            // Город снова спокоен, но его регион ещё в тревоге — отбой не показываем
            val suppress = region.isNotEmpty() && cur <= 1 && prevMovement >= 2 &&
                (regionThreats[region]?.level ?: 1) >= 2
            val lastType = if (promotedFromRegion) regionThreats[region]?.lastType ?: "" else mt?.lastType ?: ""
            val text = if (scope == 2) formatThreatLineStrict(cur, prevMovement, label, statusLabel, lastType)
            else formatThreatLine(cur, prevMovement, label, statusLabel, lastType)
            if (text != null && !suppress) {
                val highLevel = cur >= 2 && cur > prevMovement
                val srcUrl = if (promotedFromRegion) regionThreats[region]?.sourceUrl.orEmpty() else mt?.srcUrl.orEmpty()
                val srcText = if (promotedFromRegion) regionThreats[region]?.sourceText.orEmpty() else mt?.srcText.orEmpty()
                // The map key is one per place, and it later determines the notification id.
                newAlerts["c:$place"] = Alert(text, if (highLevel) srcUrl else "", if (highLevel) srcText else "")
            }
        }

        // Обновляем постоянное уведомление
        val summary = if (status.isEmpty()) ""
        else {
            // The status list is non-empty in this branch. On equal levels maxByOrNull keeps the
            // first entry, so regions (added first) win over cities.
            val worst = status.maxByOrNull { it.second }!!
            if (worst.second <= 1) {
                // Города могут повторяться — дедупликация
                val unique = status.map { it.first }.toSet().toList()
                // For example, two calm "Москва" entries collapse into "В Москва: всё спокойно".
                if (unique.size == 1) "В ${unique[0]}: всё спокойно"
                else "Спокойно: ${unique.joinToString(", ")}"
            } else {
                // The count includes the worst place itself. Three places in alarm give "⚠️ Name:
                // label (+2)".
                val danger = status.count { it.second >= 2 }
                buildString {
                    append("⚠️ ${worst.first}: ${worst.third}")
                    if (danger - 1 > 0) append(" (+${danger - 1})")
                }
            }
        }
        // apply updates the in-memory prefs immediately, so refreshOngoing reads the new summary.
        AppPrefs.prefs.edit().putString("monitor_summary", summary).apply()
        ThreatMonitorService.refreshOngoing(context)

        // The snapshot is stored before posting and becomes the baseline for the next run's
        // previous levels.
        AppPrefs.prefs.edit().putString("last_threats", nextJson.toString()).apply()

        if (newAlerts.isNotEmpty()) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            newAlerts.forEach { (placeKey, alert) ->
                val openUrl = alert.url
                val intent = if (openUrl.isNotBlank()) {
                    Intent(Intent.ACTION_VIEW, Uri.parse(openUrl)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                } else {
                    Intent(context, MainActivity::class.java).putExtra("from_push", true)
                }
                // A URL's hash is the request code, so different links get separate
                // PendingIntents. All app-opening intents share code 0 and FLAG_UPDATE_CURRENT
                // updates that one.
                val pi = PendingIntent.getActivity(
                    context, if (openUrl.isNotBlank()) openUrl.hashCode() else 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val msg = alert.text
                // The title comes from the first emoji found in the text, checked in this order.
                // The emoji themselves were put there by threatEmoji or by the all-clear prefix.
                val title = when {
                    msg.contains("🚀") -> "🚀 Ракетная опасность"
                    msg.contains("💥") -> "💥 Обстрел"
                    msg.contains("🚁") -> "🚁 ФПВ-дрон"
                    msg.contains("🚤") -> "🚤 Морской дрон"
                    msg.contains("🎯") -> "🎯 Работа ПВО"
                    msg.contains("🛸") -> "🛸 БПЛА — опасность"
                    msg.contains("✅") -> "✅ Отбой тревоги"
                    else -> "⚠️ Опасность"
                }
                val bodyParts = StringBuilder(msg)
                // The source text is cut to 180 characters and shown in quotes on a new line, in
                // the expanded view only.
                if (alert.body.isNotBlank()) bodyParts.append("\n«").append(alert.body.take(180).trim()).append("»")
                val fullText = bodyParts.toString()
                val notif = NotificationCompat.Builder(context, "region_threats_v2")
                    .setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle(title).setContentText(msg)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(fullText))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true).setOnlyAlertOnce(true).setNumber(2)
                    .setContentIntent(pi)
                if (openUrl.isNotBlank()) notif.addAction(android.R.drawable.ic_menu_view, "Открыть пост", pi)
                // Неотрицательный id из хэша ключа; не совпадает с 4201 и с id постоянного уведомления 4210
                val baseId = if (placeKey.isBlank()) 4201 else placeKey.hashCode().let {
                    if (it == Int.MIN_VALUE) Int.MAX_VALUE else kotlin.math.abs(it)
                }
                // A hash that lands on a reserved id has bit 16 flipped. For example, 4201 becomes
                // 69737.
                val alertId = if (placeKey.isNotBlank() && (baseId == 4201 || baseId == ThreatMonitorService.ONGOING_ID)) baseId xor 0x10000 else baseId
                nm.notify(alertId, notif.build())
                // One analytics event is logged per notification shown.
                AnalyticsLogger.logEvent("push_shown", "count", 1)
            }
            Log.i("ThreatCheck", "notified: ${newAlerts.size} alerts (per-region IDs)")
        }
        return RefreshResult.OK
    }

    companion object {
        /** scope=2: сообщать только о переходе в тревогу (level>=2) и об отбое. */
        fun formatThreatLineStrict(cur: Int, prev: Int, place: String, label: String, lastType: String): String? = when {
            cur >= 2 && cur > prev -> "${threatEmoji(cur, lastType)} $place: $label"
            prev >= 2 && cur <= 1 -> "✅ $place: отбой, спокойно"
            else -> null
        }

        /**
         * Any rise yields text, even within calm. For example, 0 to 1 gives "✅ place: label",
         * because threatEmoji returns ✅ for levels of 1 or less.
         */
        fun formatThreatLine(cur: Int, prev: Int, place: String, label: String, lastType: String): String? = when {
            cur > prev -> "${threatEmoji(cur, lastType)} $place: $label"
            prev >= 2 && cur <= 1 -> "✅ $place: отбой, спокойно"
            else -> null
        }

        /**
         * Levels of 1 or less always map to ✅ whatever the type. Unknown types map to ⚠️.
         */
        fun threatEmoji(level: Int, lastType: String): String = when {
            level <= 1 -> "✅"
            lastType == "missile" -> "🚀"
            lastType == "shelling" -> "💥"
            lastType == "bpla" -> "🛸"
            lastType == "fpv" -> "🚁"
            lastType == "bek" -> "🚤"
            lastType == "pvo" -> "🎯"
            else -> "⚠️"
        }
    }
}
