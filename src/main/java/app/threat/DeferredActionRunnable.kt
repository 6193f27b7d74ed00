/*
 * Bundles many unrelated deferred jobs into one Runnable: the constructor takes two untyped
 * arguments and an integer selector, and run() casts the arguments to the types that selector
 * expects before doing that job. Callers must pair each kind with matching argument types, or the
 * casts throw ClassCastException when the job runs. RegionMatchTask posts kind 0 to the UI thread
 * with its matched region. Kind 2 fetches places on whichever thread runs it and only posts the
 * adapter change to the activity's handler. Any kind outside 0–13 falls through to the final
 * branch.
 */
package app.threat

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.yandex.mobile.ads.common.AdActivity
import io.appmetrica.analytics.impl.Ag
import io.appmetrica.analytics.impl.G0_2
import io.appmetrica.analytics.impl.Kg
import io.appmetrica.analytics.impl.U_2
import io.appmetrica.analytics.impl.ac
import io.appmetrica.analytics.impl.zg
import io.appmetrica.analytics.plugins.PluginErrorDetails
import java.util.Random
import ru.jalnobex.app.OnboardingActivity
import ru.jalnobex.app.widget.FeedWidgetConfigActivity

/** Отложенные действия; [kind] выбирает, какое выполнить. */
class DeferredActionRunnable(
    private val first: Any?,
    private val kind: Int,
    private val second: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            // Kind 0: first is the region found for the user's location, or null; a hit makes it
            // the only home region and reveals Continue, and a miss asks for a manual choice.
            0 -> {
                val region = first as Region?
                val activity = second as OnboardingActivity
                if (region != null) {
                    // Cleared first so that regions picked earlier do not stay alongside the
                    // detected one.
                    activity.homeRegions.clear()
                    activity.homeRegions.add(region.name)
                    activity.status.text = "Регион: ${region.name}"
                    activity.btnContinue.visibility = View.VISIBLE
                } else {
                    activity.status.text = "Регион не определён. Выберите вручную."
                }
            }
            1 -> {
                val installer = first as ProfileInstallerInitializer
                val context = second as Context
                // Delay is 5000 ms plus 0–999 ms of jitter, so 5000–5999 ms.
                val handler = if (Build.VERSION.SDK_INT >= 28) Handler.createAsync(Looper.getMainLooper())
                    else Handler(Looper.getMainLooper())
                val jitter =
                    Random().nextInt(1000)
                handler.postDelayed(P.h_2(context, 0), (5000 + jitter).toLong())
            }
            2 -> {
                val activity = first as FeedWidgetConfigActivity
                val autocomplete = second as AutoCompleteTextView
                // The region list drops blanks, removes duplicates and is sorted, so ["B", "",
                // "A", "B"] becomes ["A", "B"].
                val regions =
                    ThreatApi.fetchPlaces()
                        .map { it.region }
                        .filter { it.isNotBlank() }
                        .distinct()
                        .sorted()
                // Only the adapter change goes through mainHandler, because views must be touched
                // on the UI thread while the fetch above runs on the calling thread.
                activity.mainHandler.post {
                    autocomplete.setAdapter(
                        ArrayAdapter(
                            activity,
                            android.R.layout.simple_dropdown_item_1line,
                            regions
                        )
                    )
                }
            }
            // Kinds 3, 7, 8, 9, 10 and 13 and the final branch each cast their two arguments and
            // hand them to a single call.
            3 -> {
                val activity = first as AdActivity
                val onBackPressedCallback = second as androidx.activity.A_2
                androidx.activity.o_2.`_access$addObserverForBackInvoker`(activity, onBackPressedCallback)
            }
            4 -> {
                val manager = first as g0.f_2
                val workSpec = second as o0.i_2
                // The callbacks are walked while holding manager.k, so the loop cannot interleave
                // with other code that synchronizes on the same object.
                synchronized(manager.k) {
                    val callbacks = manager.j
                    for (callback in callbacks) {
                        callback.b(workSpec, false)
                    }
                }
            }
            5 -> {
                val task = first as g0.t_2
                val future: q0.i_2 = second as q0.k_2
                val state = task.r.b
                // Kind 5 cancels the future with interruption only when task.r.b is a q0.a_2, and
                // otherwise does nothing.
                if (state is q0.a_2) {
                    future.cancel(true)
                }
            }
            6 -> {
                val dispatcher = first as h0.d_2
                val workRequest = second as g0.k_2
                // The request goes to dispatcher.b.d together with the fixed value 3.
                dispatcher.b.d(
                    workRequest,
                    3
                )
            }
            7 -> {
                val assertMetricaCrash = first as Kg
                val error = second as Throwable
                Ag.b(
                    assertMetricaCrash,
                    error
                )
            }
            8 -> {
                val reporter = first as G0_2
                val pluginError = second as PluginErrorDetails
                G0_2.a(
                    reporter,
                    pluginError
                )
            }
            9 -> {
                val internalPluginReporter = first as ac
                val pluginError = second as U_2
                ac.a(
                    internalPluginReporter,
                    pluginError
                )
            }
            10 -> {
                val crashServiceImpl = first as Ag
                val config = second as Kg
                zg.a(
                    crashServiceImpl,
                    config
                )
            }
            11 -> {
                // This is an unchecked cast; every callback in the list receives the same
                // processor.e object.
                val callbacks = first as List<l0.c_2>
                val processor = second as m0.f_2
                val bitSet = processor.e
                for (callback in callbacks) {
                    callback.a(bitSet)
                }
            }
            12 -> {
                val value = first as p0.s_2
                val future: q0.i_2 = second as q0.k_2
                val state = value.b.b
                // Kind 12 inverts kind 5's check: unless value.b.b is a q0.a_2, the result of
                // getForegroundInfoAsync is passed to future.l, and otherwise the future is
                // cancelled with interruption.
                if (state !is q0.a_2) {
                    future.l(value.e.getForegroundInfoAsync())
                } else {
                    future.cancel(true)
                }
            }
            13 -> {
                val manager = first as k.B_2
                val tf =
                    second as Typeface
                manager.x(tf)
            }
            else -> {
                // Any kind not matched above, including negative values, lands here.
                val constraintTrackingWorker = first as ConstraintTrackingWorker
                val future = second as S0.a_2
                ConstraintTrackingWorker.c(
                    constraintTrackingWorker,
                    future
                )
            }
        }
    }
}
