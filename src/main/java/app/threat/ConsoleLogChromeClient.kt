/*
 * Forwards each JavaScript console message to logcat under the LMWEB tag, as level, text, source
 * and line.
 */
package app.threat

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** JS console logging. */
class ConsoleLogChromeClient : WebChromeClient() {
    override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
        val level = cm.messageLevel()
            val msg = cm.message()
            val src = cm.sourceId()
            val line = cm.lineNumber()
            Log.i("LMWEB", "[$level] $msg @$src:$line")
        // Returning true marks the message handled.
        return true
    }
}
