// Stand-in for the analytics SDK's entry point: keeps every report in memory, in order, instead
// of sending it.
package io.appmetrica.analytics

import java.util.concurrent.CopyOnWriteArrayList

object AppMetrica {
    /** Each report as (event name or error identifier, its attributes or error). */
    @JvmField
    val reports = CopyOnWriteArrayList<Pair<String, Any?>>()

    @JvmStatic
    @JvmOverloads
    fun reportEvent(eventName: String, attributes: Map<String, Any>? = null) {
        reports += eventName to attributes
    }

    @JvmStatic
    fun reportError(message: String, error: Any?) {
        reports += message to error
    }
}
