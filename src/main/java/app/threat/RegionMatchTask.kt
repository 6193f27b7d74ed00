/*
 * Scans RegionNormalizer.regions in order and tests the point against every ring of each region
 * with the even-odd crossing rule. The first match, or null, is handed to DeferredActionRunnable
 * kind 0.
 */
package app.threat

import ru.jalnobex.app.OnboardingActivity

/**
 * Ищет регион, в контур которого попадает точка, и передаёт результат в UI-поток.
 */
class RegionMatchTask(
    private val pointX: Int,
    private val pointY: Int,
    private val activity: OnboardingActivity
) : () -> Unit {
    override fun invoke() {
        val match = RegionNormalizer.regions.firstOrNull { r ->
            r.polygons.any { ring ->
                var inside = false
                // Starting j at the last vertex makes the first edge the one that closes the ring.
                var j = ring.size - 1
                for (i in ring.indices) {
                    val xi = ring[i].first
                    val yi = ring[i].second
                    val xj = ring[j].first
                    val yj = ring[j].second
                    // The edge from j to i flips inside when it straddles pointX on the pairs'
                    // second coordinate and its crossing point, found with integer division, lies
                    // above pointY. An odd number of flips means the point is inside. The straddle
                    // test guarantees yi != yj, so the division never divides by zero.
                    val cross =
                        (yi > pointX) != (yj > pointX) &&
                            pointY < (xi - xj) * (pointX - yj) / (yi - yj) + xj
                    if (cross) inside = !inside
                    j = i
                }
                inside
            }
        }
        // The result is posted with runOnUiThread because kind 0 writes to the activity's views.
        activity.runOnUiThread(
            DeferredActionRunnable(match, 0, activity)
        )
    }
}
