package analytics

import io.appmetrica.analytics.AppMetrica

/**
 * Reports the app's events through AppMetrica. A failing report never reaches the caller.
 */
object AnalyticsLogger {

    fun logEvent(event: String, params: Map<String, Any>) = send(event, params)

    fun logEvent(event: String, key: String, value: Any) = send(event, mapOf(key to value))

    private fun send(event: String, params: Map<String, Any>) {
        try {
            AppMetrica.reportEvent(event, params)
        } catch (e: Throwable) {
        }
    }
}
