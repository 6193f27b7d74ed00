/*
 * Runs one of several visibility jobs chosen by kind, each getting a target object and a boolean.
 * Kind 0 builds a sticky banner sized to the screen width, adds it to MainActivity's ad container
 * and loads it, or hides the container when the activity is finishing or the flag is false. Kinds
 * 1 and 2, and any other value, cast the target and pass it with the flag to one library call.
 */
package app.threat

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.impl.og2
import com.yandex.mobile.ads.impl.oh
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.impl.pc
import listeners.DispatchingListener
import ru.jalnobex.app.MainActivity
import ru.jalnobex.app.R

class MainAdRunnable(
    private val target: Any,
    private val visible: Boolean,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                // If the screen is going away or the flag is false, the container is hidden and no
                // ad view is created.
                if (activity.isFinishing || !visible) {
                    activity.adContainer.visibility = View.GONE
                    return
                }
                activity.adContainer.visibility = View.VISIBLE
                activity.adPlaceholder.text = activity.getString(R.string.ad_loading)
                activity.adPlaceholder.visibility = View.VISIBLE
                try {
                    // Адаптивный баннер — через sticky-размер
                    // из ширины устройства (px→dp) + setAdSize до loadAd.
                    val adView = BannerAdView(activity).apply {
                        setAdUnitId("demo-banner-yandex")
                        val dm = activity.resources.displayMetrics
                        // The pixel width is converted to dp and truncated: 1080 px at density
                        // 2.75 gives 392 dp.
                        val dpWidth = (dm.widthPixels / dm.density).toInt()
                        // The size must be set before loadAd runs below.
                        setAdSize(BannerAdSize.stickySize(activity, dpWidth))
                        setBannerAdEventListener(DispatchingListener(13, activity))
                    }
                    activity.adView = adView
                    activity.adContainer.addView(
                        adView,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        )
                    )
                    adView.loadAd(AdRequest.Builder().build())
                } catch (t: Throwable) {
                    // A setup failure is reported to AppMetrica, and the "loading" placeholder
                    // stays visible. runCatching keeps a failing report from escaping run().
                    runCatching { AppMetrica.reportError("ad_setup_failed", t) }
                }
            }
            1 -> og2.c(target as ViewGroup, visible)
            2 -> oh.a_2.h(target as oh.a_2, visible)
            else -> pc.a(target as pc, visible)
        }
    }
}
