/*
 * Carries one place's location, threat level values, display label and colour, event count and
 * source details.
 */
package app.threat

data class PlaceThreat(
    val place: String,
    val region: String,
    val lat: Double,
    val lon: Double,
    val level: Int,
    val cur: Int,
    val label: String,
    val color: Int,
    val events: Int,
    val srcUrl: String,
    val srcText: String,
    val srcTs: String,
    val lastType: String
)
