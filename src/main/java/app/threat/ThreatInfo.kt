/*
 * Immutable record of one region's threat state with its display label, colour and source details;
 * equality compares all eleven fields.
 */
package app.threat

data class ThreatInfo(
    val regionKey: String,
    val regionName: String,
    val level: Int,
    val current: Int,
    val label: String,
    val color: Int,
    val events: Int,
    val sourceUrl: String,
    val sourceText: String,
    val srcTs: String,
    val lastType: String,
)
