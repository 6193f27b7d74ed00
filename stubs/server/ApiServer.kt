// Stands in for the alert API server (https://203.0.113.10) that ThreatApi, ActionTask and SettingsTask
// call, and for the map page that MainActivity shows. It answers on 127.0.0.1 over plain HTTP from a JSON
// events file, reloaded when the file changes: {"app_config":{..}, "app_version":{..}, "widget_ad":{..},
// "events":[{"ts":"2025-05-01T10:00:00Z" or "ago":minutes, "region", "place", "lat", "lon", "type",
// "level"?, "channel", "country", "text", "url"}]}.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(private val eventsFile: File) {

    private class Ev(
        val time: Long, val region: String, val place: String, val lat: Double, val lon: Double, val type: String,
        val level: Int, val channel: String, val country: String, val text: String, val url: String,
    )

    private var server: HttpServer? = null
    private var stamp = ""
    private var data = JSONObject()
    private var events = emptyList<Ev>()

    fun start(port: Int = 0): Int {
        System.setProperty("java.awt.headless", "true")
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { send(ex, 500, "text/plain", e.toString().toByteArray()) } finally { ex.close() }
        }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() { server?.stop(0); server = null }

    /** Re-reads the events file when its modification time (or size) changed. */
    @Synchronized private fun load() {
        val now = "${eventsFile.lastModified()}:${eventsFile.length()}"
        if (now == stamp) return
        val obj = JSONObject(eventsFile.readText())
        val loadedAt = System.currentTimeMillis()
        val arr = obj.optJSONArray("events") ?: JSONArray()
        events = (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            val type = e.optString("type", "")
            Ev(
                if (e.has("ts")) Instant.parse(e.getString("ts")).toEpochMilli() else loadedAt - e.optLong("ago", 0) * 60_000,
                e.optString("region", ""), e.optString("place", ""), e.optDouble("lat", 0.0), e.optDouble("lon", 0.0),
                type, e.optInt("level", TYPES[type]?.first ?: 2), e.optString("channel", ""), e.optString("country", "ru"),
                e.optString("text", ""), e.optString("url", ""),
            )
        }.sortedBy { it.time }
        data = obj
        stamp = now
    }

    private fun handle(ex: HttpExchange) {
        load()
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val now = System.currentTimeMillis()
        val since = now - (q["window"]?.toLongOrNull() ?: 180) * 60_000
        val src = q["src"].orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val inWindow = events.filter { it.time in since..now && (src.isEmpty() || it.channel in src) }
        val json: Any = when (ex.requestURI.path) {
            "/api/app-config.json" -> data.optJSONObject("app_config") ?: JSONObject().put("ad_banner", false)
            "/app-version.json" -> data.optJSONObject("app_version") ?: JSONObject().put("versionCode", 0)
            "/api/widget-ad" -> data.optJSONObject("widget_ad") ?: JSONObject().put("enabled", false)
            "/api/region-threat" -> JSONObject().put("regions", JSONObject().also { out ->
                inWindow.groupBy { normRegion(it.region) }.forEach { (k, l) -> out.put(k, summary(l).put("region", l.last().region)) }
            })
            "/api/place-threat" -> {
                val cities = q["cities"]?.split(",")?.map { normPlace(it) }?.filter { it.isNotEmpty() }?.toSet()
                JSONObject().put("places", JSONObject().also { out ->
                    inWindow.filter { cities == null || normPlace(it.place) in cities }.groupBy { it.place.lowercase().trim() }
                        .forEach { (k, l) -> out.put(k, summary(l).put("place", l.last().place).put("region", l.last().region).put("lat", l.last().lat).put("lon", l.last().lon)) }
                })
            }
            "/api/places" -> JSONObject().put("places", JSONArray(events.groupBy { it.place.lowercase().trim() }.values.map { l ->
                JSONObject().put("place", l.last().place).put("region", l.last().region).put("lat", l.last().lat).put("lon", l.last().lon).put("count", l.size)
            }))
            "/api/channels" -> JSONObject().put("channels", JSONArray(events.groupBy { it.channel }.values.sortedByDescending { it.size }.map { l ->
                JSONObject().put("channel", l[0].channel).put("count", l.size).put("country", l[0].country)
            }))
            "/api/region-feed" -> {
                val region = normRegion(q["region"].orEmpty())
                JSONObject().put("items", JSONArray(inWindow.filter { normRegion(it.region) == region }.asReversed()
                    .take(q["limit"]?.toIntOrNull() ?: 5).map { e ->
                        JSONObject().put("ts", iso(e.time)).put("level", e.level).put("level_label", LEVELS[lvl(e.level)])
                            .put("type_label", TYPES[e.type]?.second ?: "опасность").put("color", COLORS[lvl(e.level)])
                            .put("text", e.text).put("url", e.url).put("region", e.region)
                    }))
            }
            "/api/widget-map.png" -> return send(ex, 200, "image/png", mapPng(inWindow, q))
            "/" -> return send(ex, 200, "text/html; charset=utf-8", page(inWindow, q["focus"].orEmpty()).toByteArray())
            else -> return send(ex, 404, "text/plain", "not found".toByteArray())
        }
        send(ex, 200, "application/json; charset=utf-8", json.toString().toByteArray())
    }

    /** Level = highest in the window, cur = the latest event's; label and colour follow cur. */
    private fun summary(l: List<Ev>): JSONObject {
        val last = l.last()
        val src = l.lastOrNull { it.level >= 2 } ?: last
        return JSONObject().put("level", l.maxOf { it.level }).put("cur", last.level).put("label", LEVELS[lvl(last.level)])
            .put("color", COLORS[lvl(last.level)]).put("events", l.size).put("src_url", src.url).put("src_text", src.text)
            .put("src_ts", iso(src.time)).put("last_type", last.type)
    }

    /** Places of the window as dots coloured by current level around (clon, clat) at zoom z. */
    private fun mapPng(evs: List<Ev>, q: Map<String, String>): ByteArray {
        val w = (q["w"]?.toIntOrNull() ?: 400).coerceIn(1, 2048)
        val h = (q["h"]?.toIntOrNull() ?: 300).coerceIn(1, 2048)
        val ppd = 256.0 * Math.pow(2.0, (q["z"]?.toDoubleOrNull() ?: 5.0).coerceIn(0.0, 12.0)) / 360
        val clon = q["clon"]?.toDoubleOrNull() ?: 37.0
        val clat = q["clat"]?.toDoubleOrNull() ?: 53.0
        val home = q["home"].orEmpty().split(",").map { normRegion(it) }.filter { it.isNotEmpty() }.toSet()
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(0xE8EEF2)
        g.fillRect(0, 0, w, h)
        evs.groupBy { it.place.lowercase().trim() }.values.forEach { l ->
            val x = (w / 2 + (l.last().lon - clon) * ppd).toInt()
            val y = (h / 2 - (l.last().lat - clat) * ppd).toInt()
            val r = 4 + 2 * minOf(l.size, 5)
            val c = Color(COLORS[lvl(l.last().level)].substring(1).toInt(16))
            if (q["sectors"] == "1") { g.color = Color(c.red, c.green, c.blue, 60); g.fillOval(x - 3 * r, y - 3 * r, 6 * r, 6 * r) }
            g.color = c
            g.fillOval(x - r, y - r, 2 * r, 2 * r)
            if (normRegion(l.last().region) in home) {
                g.color = Color.BLACK; g.stroke = BasicStroke(2f); g.drawOval(x - r - 2, y - r - 2, 2 * r + 4, 2 * r + 4)
            }
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** The map page: regions of the window by current level; the focused place or region is marked. */
    private fun page(evs: List<Ev>, focus: String): String {
        val rows = evs.groupBy { normRegion(it.region) }.values.joinToString("") { l ->
            val s = summary(l)
            val hit = focus.isNotBlank() && l.any { normPlace(it.place) == normPlace(focus) || normRegion(it.region) == normRegion(focus) }
            "<li${if (hit) " id=\"focus\"" else ""} style=\"color:${s.getString("color")}\">${esc(l.last().region)}: " +
                "${esc(s.getString("label"))} (${l.size})</li>"
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Карта угроз</title></head><body>" +
            "<div id=\"consent\">Сайт использует cookie</div>" +
            "<a id=\"setBtn\" href=\"#\">Каналы</a> <a id=\"dlBtn\" href=\"/app-version.json\">Приложение</a> " +
            "<button id=\"mtDL\" onclick=\"AndroidApp.openSettings()\">⚙️ Настройки</button>" +
            (if (focus.isNotBlank()) "<h2>${esc(focus)}</h2>" else "") +
            "<ul id=\"regions\">$rows</ul></body></html>"
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    companion object {
        private val TYPES = mapOf(
            "missile" to (3 to "ракетная опасность"), "shelling" to (2 to "обстрел"), "bpla" to (2 to "БПЛА"),
            "fpv" to (2 to "ФПВ-дрон"), "bek" to (2 to "морской дрон"), "pvo" to (1 to "работа ПВО"), "clear" to (0 to "отбой"),
        )
        private val LEVELS = listOf("спокойно", "внимание", "опасность", "высокая опасность")
        private val COLORS = listOf("#4caf50", "#fbc02d", "#fb8c00", "#e53935")
        private val REGION_NOISE = Regex("(автономн[а-яё]*|республик[а-яё]*|област[ьи]?|кра[йюя]|город[а-яё]*|наро?дн[а-яё]*|\\s|[.\\-–—])", RegexOption.IGNORE_CASE)

        private fun lvl(level: Int) = level.coerceIn(0, 3)
        /** The region key the app uses (as RegionNormalizer.normalize). */
        fun normRegion(s: String) = s.lowercase().replace(REGION_NOISE, "")
        private fun normPlace(s: String) = s.lowercase().trim().replace('ё', 'е')
        private fun iso(t: Long) = Instant.ofEpochSecond(t / 1000).toString().removeSuffix("Z") + "+00:00"
        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
