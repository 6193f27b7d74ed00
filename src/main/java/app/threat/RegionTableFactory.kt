/*
 * Builds the region table by parsing a raw JSON resource into Region objects, scaling every
 * coordinate to hundredths of a degree stored as a Short. It reads RegionNormalizer.context, so
 * App.onCreate must have set that before invoke runs.
 */
package app.threat

import org.json.JSONArray
import ru.jalnobex.app.R
import kotlin.math.roundToInt

/**
 * Reads the region table from res/raw/regions.json: name, country and polygons of
 * [longitude, latitude] points in degrees.
 */
class RegionTableFactory : () -> List<Region> {
    override fun invoke(): List<Region> {
        // use closes the stream once the whole text has been read, even if reading throws.
        val text = RegionNormalizer.context.resources.openRawResource(R.raw.regions)
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val array = JSONArray(text)
        val regions = ArrayList<Region>(array.length())
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val polys = item.getJSONArray("polygons")
            val polygons = ArrayList<List<Pair<Short, Short>>>(polys.length())
            for (p in 0 until polys.length()) {
                val points = polys.getJSONArray(p)
                polygons.add((0 until points.length()).map { k ->
                    val pt = points.getJSONArray(k)
                    // roundToInt rounds to nearest before narrowing, so [37.617, 55.755] becomes
                    // (3762, 5576); ±180 degrees gives ±18000, which fits a Short.
                    Pair((pt.getDouble(0) * 100).roundToInt().toShort(), (pt.getDouble(1) * 100).roundToInt().toShort())
                })
            }
            regions.add(Region(item.getString("name"), item.getString("country"), polygons))
        }
        return regions
    }
}
