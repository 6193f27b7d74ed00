// Stand-in for the ad SDK's banner classes (view, size, event listener): a plain banner that
// loads at once when it has an ad unit and a size, and reports the outcome to its listener.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.widget.FrameLayout
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
}

/** Width and height in dp. */
class BannerAdSize(width: Int, val height: Int) {
    companion object {
        /** A banner as wide as asked; 90 dp high on tablet widths, else 50 dp. */
        @JvmStatic
        fun stickySize(context: Context, width: Int): BannerAdSize = BannerAdSize(width, if (width >= 728) 90 else 50)
    }
}

class BannerAdView(context: Context) : FrameLayout(context) {
    private var adUnitId: String? = null
    private var adSize: BannerAdSize? = null
    private var listener: BannerAdEventListener? = null

    fun setAdUnitId(id: String) {
        adUnitId = id
    }

    fun setAdSize(size: BannerAdSize) {
        adSize = size
    }

    fun setBannerAdEventListener(l: BannerAdEventListener?) {
        listener = l
    }

    fun loadAd(request: AdRequest) {
        val size = adSize
        when {
            adUnitId.isNullOrBlank() || size == null -> listener?.onAdFailedToLoad(AdRequestError())
            else -> {
                minimumHeight = (size.height * resources.displayMetrics.density).toInt()
                listener?.onAdLoaded()
            }
        }
    }
}
