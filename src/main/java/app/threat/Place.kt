/*
 * Holds a named place with its region, coordinates and a count.
 */
package app.threat

data class Place(val name: String, val region: String, val lat: Double, val lon: Double, val count: Int)
