package app.threat

/**
 * A region with its outline: each polygon is a list of points, longitude×100 as first and
 * latitude×100 as second.
 */
data class Region(
    val name: String,
    val country: String,
    val polygons: List<List<Pair<Short, Short>>>,
)
