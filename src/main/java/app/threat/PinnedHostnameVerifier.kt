package app.threat

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

/**
 * Проверяет сертификат сервера по фиксированному имени хоста, независимо от запрошенного.
 */
class PinnedHostnameVerifier : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession): Boolean {
        return try {
            HttpsURLConnection.getDefaultHostnameVerifier().verify("server.example", session)
        } catch (_: Exception) {
            false
        }
    }
}
