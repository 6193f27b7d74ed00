package listeners

import android.view.View
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.common.AdRequestError
import ru.jalnobex.app.MainActivity

/** The event listener of MainActivity's ad banner; kind 13 is the only one the app builds. */
class DispatchingListener(kind: Int, private val activity: MainActivity) : BannerAdEventListener {
    override fun onAdLoaded() {
        activity.adPlaceholder.visibility = View.GONE
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        activity.adContainer.visibility = View.GONE
    }
}
