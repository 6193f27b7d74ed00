// Stand-in for the analytics SDK's internal classes under shortened names that the app's
// callbacks call: reporters, the crash service and its config, and a switch. Each report goes to
// the AppMetrica stand-in's list.
package io.appmetrica.analytics.impl

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.plugins.PluginErrorDetails

/** Event reporter: an event with one attribute. */
class A0_2 {
    companion object {
        @JvmStatic
        fun a(reporter: A0_2, eventName: String, key: String, value: String) {
            AppMetrica.reportEvent(eventName, mapOf(key to value))
        }
    }
}

/** Plugin error reporter. */
class G0_2 {
    companion object {
        /** An error under the given identifier and message. */
        @JvmStatic
        fun a(reporter: G0_2, identifier: String, message: String, details: PluginErrorDetails) {
            AppMetrica.reportError("$identifier: $message", details)
        }

        /** An unhandled error. */
        @JvmStatic
        fun a(reporter: G0_2, details: PluginErrorDetails) {
            AppMetrica.reportError(details.message ?: details.exceptionClass.orEmpty(), details)
        }
    }
}

/** Crash reporting config. */
class Kg(val apiKey: String)

/** Crash service; reports crashes once activated with a config. */
class Ag {
    @Volatile
    var config: Kg? = null

    companion object {
        @JvmStatic
        fun b(config: Kg, error: Throwable) {
            AppMetrica.reportError("crash:${config.apiKey}", error)
        }
    }
}

object zg {
    /** Activates [service] with [config]. */
    @JvmStatic
    fun a(service: Ag, config: Kg) {
        service.config = config
    }
}

/** An internal plugin error. */
class U_2(val message: String)

/** Internal plugin reporter. */
class ac {
    companion object {
        @JvmStatic
        fun a(reporter: ac, error: U_2) {
            AppMetrica.reportError(error.message, error)
        }
    }
}

/** Data sending switch. */
class pc {
    @Volatile
    var enabled = true

    companion object {
        @JvmStatic
        fun a(target: pc, enabled: Boolean) {
            target.enabled = enabled
        }
    }
}
