/*
 * Runs the service's check loop, suspending the caller until it returns.
 */
package app.common

import ru.jalnobex.app.push.ThreatMonitorService

class ThreatMonitorLoop(private val service: ThreatMonitorService) {
    suspend fun run() {
        ThreatMonitorService.runCheckLoop(service)
    }
}
