package app.threat

/** Событие из ленты по области. */
data class FeedItem(
    val ts: String,
    val level: Int,
    val levelLabel: String,
    val typeLabel: String,
    val color: Int,
    val text: String,
    val url: String,
    val region: String,
)
