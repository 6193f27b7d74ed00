package shared

/** The map widget's status line and when it was fetched (0 = never). Null text shows the default hint. */
object StatusCache {
    @Volatile
    var lastFetchTime: Long = 0L

    @Volatile
    var statusText: String? = null
}
