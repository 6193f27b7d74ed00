/*
 * Builds GET requests against a settable server base, downloads JSON or PNG replies and maps them
 * into app value types. JSON requests go through httpGet, and the map image uses its own
 * connection. Both apply the shared hostname verifier on HTTPS. Failures return an empty
 * collection or null instead of throwing. JSON maps are walked key by key and arrays index by
 * index, with a default for every missing field, so partial records still become objects. The
 * optional source filter is appended through sourceParam.
 */
package app.threat

import android.graphics.Color
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/** Получение угроз с сервера (с поддержкой фильтра src). */
object ThreatApi {

    /** Адрес API-сервера (без "/" в конце); присваивание меняет его. */
    var baseUrl: String = "https://203.0.113.10"

    /**
     * One instance is shared by every HTTPS connection opened here; it is applied only when the
     * connection is an HttpsURLConnection.
     */
    val hostnameVerifier = PinnedHostnameVerifier()

    /** Параметр src для запроса; пустая строка — без параметра. */
    fun sourceParam(source: String) =
        if (source.isBlank()) "" else "&src=${URLEncoder.encode(source, "UTF-8")}"

    /**
     * A null or empty cities collection omits the filter; otherwise names are joined with commas
     * and encoded as one value, so [A, B] becomes cities=A%2CB. Values that are not JSON objects
     * are dropped.
     */
    fun fetchPlaceThreats(windowMinutes: Int, source: String, cities: Collection<String>?): Map<String, PlaceThreat> {
        val citiesParam = if (!cities.isNullOrEmpty()) "&cities=" + java.net.URLEncoder.encode(cities.joinToString(","), "UTF-8") else ""
        val body = httpGet("$baseUrl/api/place-threat?window=$windowMinutes${sourceParam(source)}$citiesParam") ?: return emptyMap()
        val placesObj = parseJson(body)?.optJSONObject("places") ?: return emptyMap()
        val result = HashMap<String, PlaceThreat>()
        val keys = placesObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val obj = placesObj.optJSONObject(key) ?: continue
            // A missing cur falls back to level, and level to 1, so a bare record reads as 1 on
            // both; place defaults to the map key.
            result[key] = PlaceThreat(
                place      = obj.optString("place", key),
                region     = obj.optString("region", ""),
                lat        = obj.optDouble("lat", 0.0),
                lon        = obj.optDouble("lon", 0.0),
                level      = obj.optInt("level", 1),
                cur        = obj.optInt("cur", obj.optInt("level", 1)),
                label      = obj.optString("label", ""),
                color      = parseColor(obj.optString("color", "#888888")),
                events     = obj.optInt("events", 0),
                srcUrl     = obj.optString("src_url", ""),
                srcText    = obj.optString("src_text", ""),
                srcTs      = obj.optString("src_ts", ""),
                lastType   = obj.optString("last_type", ""),
            )
        }
        return result
    }

    /**
     * mapNotNull skips non-object elements, so the list can be shorter than the array.
     */
    fun fetchPlaces(): List<Place> {
        val body = httpGet("$baseUrl/api/places") ?: return emptyList()
        val arr = parseJson(body)?.optJSONArray("places") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Place(
                name   = o.optString("place", ""),
                region = o.optString("region", ""),
                lat    = o.optDouble("lat", 0.0),
                lon    = o.optDouble("lon", 0.0),
                count  = o.optInt("count", 0),
            )
        }
    }

    /** Последние N событий по области. */
    fun fetchRegionFeed(limit: Int, region: String, source: String): List<FeedItem> {
        // A blank region returns without any request; the window is always 1440 whatever the
        // caller passes.
        if (region.isBlank()) return emptyList()
        val body = httpGet("$baseUrl/api/region-feed?region=${java.net.URLEncoder.encode(region, "UTF-8")}&limit=$limit&window=1440${sourceParam(source)}") ?: return emptyList()
        val arr = parseJson(body)?.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Items without their own region inherit the requested one; a missing color becomes
            // #888888 before parsing.
            FeedItem(
                ts        = o.optString("ts", ""),
                level     = o.optInt("level", 0),
                levelLabel = o.optString("level_label", ""),
                typeLabel  = o.optString("type_label", ""),
                color      = parseColor(o.optString("color", "#888888")),
                text       = o.optString("text", ""),
                url        = o.optString("url", ""),
                region     = o.optString("region", region),
            )
        }
    }

    /**
     * The window is fixed at 180 and no city filter is sent; each value also stores its map key as
     * regionKey.
     */
    fun fetchRegionThreats(source: String): Map<String, ThreatInfo> {
        val body = httpGet("$baseUrl/api/region-threat?window=180${sourceParam(source)}") ?: return emptyMap()
        val regionsObj = parseJson(body)?.optJSONObject("regions") ?: return emptyMap()
        val result = HashMap<String, ThreatInfo>()
        val keys = regionsObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val obj = regionsObj.optJSONObject(key) ?: continue
            result[key] = ThreatInfo(
                regionKey  = key,
                regionName = obj.optString("region", key),
                level      = obj.optInt("level", 1),
                current    = obj.optInt("cur", obj.optInt("level", 1)),
                label      = obj.optString("label", ""),
                color      = parseColor(obj.optString("color", "#888888")),
                events     = obj.optInt("events", 0),
                sourceUrl  = obj.optString("src_url", ""),
                sourceText = obj.optString("src_text", ""),
                srcTs      = obj.optString("src_ts", ""),
                lastType   = obj.optString("last_type", ""),
            )
        }
        return result
    }

    fun fetchWidgetAd(): WidgetAd? {
        // This parses with JSONObject directly and catches any exception, so a non-JSON body
        // yields null.
        val body = httpGet("$baseUrl/api/widget-ad") ?: return null
        return try {
            val obj = JSONObject(body)
            WidgetAd(
                enabled = obj.optBoolean("enabled", false),
                text    = obj.optString("text", ""),
                url     = obj.optString("url", ""),
            )
        } catch (_: Exception) { null }
    }

    /**
     * Получает карту с сервера для виджета (статичная картинка без WebView).
     * [centerLat]/[centerLon] — центр карты.
     */
    fun fetchWidgetMap(
        widthPx: Int,
        heightPx: Int,
        windowMinutes: Int,
        zoom: Int,
        centerLon: Double,
        centerLat: Double,
        sourceFilter: String,
        homeCity: String,
        sectors: Boolean,
    ): android.graphics.Bitmap? {
        // Optional parameters are added only when set: a blank homeCity or sectors=false adds
        // nothing. Coordinates use Double.toString, so 37.6 appears as clon=37.6.
        val homeParam = if (homeCity.isNotBlank()) "&home=${URLEncoder.encode(homeCity, "UTF-8")}" else ""
        val sectorsParam = if (sectors) "&sectors=1" else ""
        val url = "$baseUrl/api/widget-map.png?w=$widthPx&h=$heightPx&window=$windowMinutes&z=$zoom&clon=$centerLon&clat=$centerLat${sourceParam(sourceFilter)}$homeParam$sectorsParam"
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // These timeouts are longer than the 8000/8000 ms used by httpGet.
                requestMethod = "GET"; connectTimeout = 8000; readTimeout = 12000
                setRequestProperty("Accept", "image/png")
            }
            try {
                // The verifier is set before responseCode, which triggers the connection.
                if (conn is javax.net.ssl.HttpsURLConnection) conn.hostnameVerifier = hostnameVerifier
                if (conn.responseCode !in 200..299) return null
                // decodeStream returns null for data it cannot decode, so a non-image body also
                // yields null.
                conn.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }
            } finally { conn.disconnect() }
        } catch (_: Exception) { null }
    }

    /** Тело ответа как JSON-объект; не JSON (например, HTML-страница ошибки) — null. */
    fun parseJson(body: String): JSONObject? = try { JSONObject(body) } catch (_: JSONException) { null }

    /**
     * A non-2xx status, an I/O error or a bad URL becomes null; the inner finally disconnects even
     * when the status check produces null.
     */
    fun httpGet(url: String): String? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod  = "GET"
            connectTimeout = 8000
            readTimeout    = 8000
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (conn is javax.net.ssl.HttpsURLConnection) conn.hostnameVerifier = hostnameVerifier
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    } catch (_: Exception) { null }

    /** Цвет из "#RRGGBB" всегда непрозрачный; при ошибке — серый. */
    fun parseColor(hex: String): Int = try {
        // "#1A2B3C" parses to 0x1A2B3C, and the OR sets alpha to ff, giving 0xFF1A2B3C; non-hex
        // text throws and falls back to gray.
        hex.removePrefix("#").toLong(16).toInt() or 0xff000000.toInt()
    } catch (_: Exception) {
        Color.GRAY
    }
}
