package app.threat

data class ThreatInfo(
    val regionKey: String,
    val regionName: String,
    val level: Int,
    val cur: Int,
    val label: String,
    val color: Int,
    val events: Int,
    val srcUrl: String,
    val srcText: String,
    val srcTs: String,
    val lastType: String,
)
