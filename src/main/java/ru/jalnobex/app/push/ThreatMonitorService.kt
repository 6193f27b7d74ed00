/*
 * Keeps threat checks running as a foreground service. onCreate posts the ongoing notification at
 * once and launches ThreatMonitorLoop in an IO scope. onStartCommand turns a check-now intent into
 * a signal on a conflated channel, and runCheckLoop waits on that channel between checks. Each
 * round calls RegionAlertRefresher.refresh, then waits one minute, or 15 seconds after RETRY,
 * unless a signal comes first. onDestroy cancels the scope, which ends the loop.
 */
package ru.jalnobex.app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.common.AppPrefs
import app.common.RegionAlertRefresher
import app.common.ThreatMonitorLoop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.jalnobex.app.MainActivity

/**
 * Foreground service that keeps the monitor running: the ongoing summary notification and the
 * check loop.
 */
class ThreatMonitorService : Service() {

    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope, and the IO dispatcher
     * suits the blocking network checks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Wakes the loop for a check now. */
    private val checkNow = Channel<Unit>(Channel.CONFLATED)

    override fun onCreate() {
        super.onCreate()
        // The system expects startForeground soon after startForegroundService; doing it in
        // onCreate covers every start.
        startForeground(ONGOING_ID, buildOngoing(this))
        scope.launch { ThreatMonitorLoop(this@ThreatMonitorService).run() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The conflated channel holds at most one pending signal, so repeated requests during a
        // check collapse into one extra check; trySend never suspends.
        if (intent?.action == ACTION_CHECK_NOW) checkNow.trySend(Unit)
        // If the system kills the service, START_STICKY has it recreated with a null intent, which
        // the null-safe action check tolerates.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ONGOING_ID = 4210
        const val CHANNEL_ID = "monitor_ongoing"
        const val ACTION_CHECK_NOW = "ru.jalnobex.app.action.CHECK_NOW"

        /** Time between checks, and the shorter wait after a failed one. */
        const val INTERVAL_MS = 60_000L
        const val RETRY_MS = 15_000L

        /** Checks, then waits for the interval or a check-now request, until cancelled. */
        suspend fun runCheckLoop(service: ThreatMonitorService) {
            while (currentCoroutineContext().isActive) {
                val result = RegionAlertRefresher(service).refresh()
                val wait = if (result == RegionAlertRefresher.RefreshResult.RETRY) RETRY_MS else INTERVAL_MS
                // A signal ends the wait early; on timeout this yields null and the loop checks
                // again. Cancelling the scope ends both the wait and the loop.
                withTimeoutOrNull(wait) { service.checkNow.receive() }
            }
        }

        /** Re-posts the ongoing notification with the current monitor_summary. */
        fun refreshOngoing(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Reusing ONGOING_ID replaces the foreground notification instead of adding a second
            // one.
            nm.notify(ONGOING_ID, buildOngoing(context))
        }

        private fun buildOngoing(context: Context): android.app.Notification {
            // The summary is read at each build, so refreshOngoing shows the last stored value; a
            // blank one falls back to the checking text.
            val summary = AppPrefs.prefs.getString("monitor_summary", "") ?: ""
            val pi = PendingIntent.getActivity(
                context, ONGOING_ID, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // setOnlyAlertOnce keeps re-posts from refreshOngoing silent after the first one.
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Мониторинг угроз")
                .setContentText(summary.ifBlank { "Проверка обстановки…" })
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pi)
                .build()
        }
    }
}
