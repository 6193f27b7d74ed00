/*
 * Immutable value pairing a channel with its count and country.
 */
package app.threat

data class Channel(
    val channel: String,
    val count: Int,
    val country: String,
)
