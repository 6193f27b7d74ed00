package ru.jalnobex.app

import app.threat.ThreatApi
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ApiServer

/** Runs the stand-in API server on a free loopback port with the test's own events; the API setting points at it. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    lateinit var server: ApiServer
    private lateinit var eventsFile: File

    @Before
    fun startServer() {
        eventsFile = File.createTempFile("events", ".json")
        events()
        server = ApiServer(eventsFile)
        ThreatApi.baseUrl = "http://127.0.0.1:${server.start()}"
    }

    @After
    fun stopServer() {
        server.stop()
        eventsFile.delete()
    }

    /** Writes the events file: [extra] holds top-level members such as "app_config". */
    fun events(vararg events: String, extra: String = "") {
        eventsFile.writeText("{$extra${if (extra.isEmpty()) "" else ","}\"events\":[${events.joinToString(",")}]}")
        eventsFile.setLastModified(System.currentTimeMillis() + events.size * 1000L + extra.length)
    }

    fun ev(region: String, place: String, type: String, ago: Int = 5, channel: String = "ch", lat: Double = 50.6, lon: Double = 36.6) =
        """{"ago":$ago,"region":"$region","place":"$place","type":"$type","channel":"$channel","lat":$lat,"lon":$lon,"text":"$type $place","url":"https://example.org/$place/$ago"}"""

    /** Every API path answers with the server's HTML page instead of JSON, as a wrong host or an error page would. */
    fun htmlPages() {
        ThreatApi.baseUrl += "/?path="
    }

    /** Points the API setting at a closed port. */
    fun serverDown() {
        server.stop()
    }
}

fun idle() = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds (background tasks post their results to it), for at most 5 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in 5 s")
}
