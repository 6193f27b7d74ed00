/*
 * Sets ThreatApi.baseUrl to a local ApiServer before any activity is built. It then opens the
 * launch activity, and each activity that a finishing one starts, until one stays open. After a
 * pause and a drain of the main looper, it prints the visible texts of the last activity and
 * renders its view tree to a PNG.
 */
package ru.jalnobex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.threat.ThreatApi
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.ApiServer

/**
 * The start command (README), not a test: runs the stand-in API server on 127.0.0.1, points the API setting at it,
 * opens the manifest's launcher activity as a user would, follows the screen it opens, prints its visible texts and
 * writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = ApiServer(File(System.getProperty("events", "stubs/server/events.json")))
        // start() yields the port that goes into the URL, and the URL is set before any activity
        // exists, so the first requests already reach this server.
        ThreatApi.baseUrl = "http://127.0.0.1:${server.start()}"
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val a = Robolectric.buildActivity(cls, intent).setup().visible().get()
            activity = a
            println("Opened ${cls.simpleName}")
            // An activity that finishes during setup is treated as a redirect, and the intent it
            // started is opened next; one that stays open ends the loop.
            intent = if (a.isFinishing) shadowOf(a).nextStartedActivity else null
        }
        val root = activity!!.window.decorView
        // The pause gives other threads time to deliver their results, and idle() then runs what
        // they posted to the main thread, so the texts and the image show loaded data.
        Thread.sleep(1000)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("Visible texts:")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) println("  " + v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        // createBitmap rejects a zero size, so a view that never got laid out still yields a 1x1
        // image.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png (${root.width}x${root.height})")
        server.stop()
    }
}
