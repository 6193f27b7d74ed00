/*
 * Both functions start ThreatMonitorService as a foreground service; start sends a plain intent,
 * and refresh adds the check-now action that makes the running service's loop check at once.
 */
package core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import ru.jalnobex.app.push.ThreatMonitorService

/**
 * Starts the threat monitor and asks it for a check now.
 */
object RadixCheck {

    fun start(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, ThreatMonitorService::class.java))
    }

    fun refresh(context: Context) {
        ContextCompat.startForegroundService(
            context,
            Intent(context, ThreatMonitorService::class.java).setAction(ThreatMonitorService.ACTION_CHECK_NOW)
        )
    }
}
