/*
 * Runs one of three jobs picked by an integer code. Code 0 reads a server config flag and passes
 * it to MainAdRunnable on the UI thread. Code 1 opens the settings screen. Any other code checks
 * for a newer build and, if one is offered and not skipped, passes its name, notes and link to
 * TaskRunnable on the UI thread. Branches 0 and the update check block on network I/O, so run()
 * belongs off the main thread.
 */
package app.threat

import android.content.Intent
import androidx.core.content.edit
import app.common.AppPrefs
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.jalnobex.app.MainActivity
import ru.jalnobex.app.SettingsActivity

class ActionTask(private val activity: MainActivity, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            // Загрузка настройки рекламного баннера
            0 -> {
                // Any failure, whether a null or blank body or malformed JSON, collapses to false,
                // so the banner stays off.
                val showAdBanner: Boolean = try {
                    val body = ThreatApi.httpGet("${ThreatApi.baseUrl}/api/app-config.json")
                    if (!body.isNullOrBlank()) JSONObject(body).optBoolean("ad_banner", false) else false
                } catch (_: Exception) { false }
                activity.runOnUiThread(MainAdRunnable(activity, showAdBanner, 0))
            }
            // Открытие настроек
            1 -> {
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
            }
            // Проверка обновления
            else -> {
                val currentVersion: Int = 29
                var connection: HttpURLConnection? = null
                try {
                    connection = (URL("${ThreatApi.baseUrl}/app-version.json").openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"; connectTimeout = 6000; readTimeout = 8000
                    }
                    // An early return here still runs the finally block, so the connection is
                    // disconnected.
                    if (connection.responseCode != 200) return
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    // Отмечаем время проверки;
                    val now = System.currentTimeMillis()
                    // The timestamp is saved once a 200 body is read but before parsing, so a
                    // malformed reply still counts as a check.
                    AppPrefs.prefs.edit { putLong("last_update_check", now) }
                    val obj         = JSONObject(body)
                    val remoteVer   = obj.optInt("versionCode", 0)
                    val remoteName  = obj.optString("versionName", "")
                    val apkUrl      = obj.optString("apkUrl", "")
                    val changelog   = obj.optString("notes",      "")
                    // With remote versionCode 30 against local 29 the check goes on; 29, a missing
                    // code (0) or a blank apkUrl stops it.
                    if (remoteVer <= currentVersion || apkUrl.isBlank()) return
                    // Проверяем skip
                    val skipVer = AppPrefs.prefs.getString("update_skip_version", "") ?: ""
                    // A name stored under update_skip_version suppresses the prompt; it is matched
                    // by versionName, not versionCode.
                    if (remoteName == skipVer) return
                    activity.runOnUiThread(TaskRunnable(activity, remoteName, changelog, apkUrl, 0))
                } catch (_: Exception) {
                    // Ошибки проверки обновления тихо игнорируем
                } finally {
                    try { connection?.disconnect() } catch (_: Exception) {}
                }
            }
        }
    }
}
