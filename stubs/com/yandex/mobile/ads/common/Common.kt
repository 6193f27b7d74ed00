// Stand-in for the ad SDK's common classes: the ad request, its error and the SDK's activity.
package com.yandex.mobile.ads.common

import android.app.Activity
import androidx.activity.A_2

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

class AdRequestError

/** The activity the ad SDK shows full-screen ads in; Back goes to its enabled callbacks, newest first. */
open class AdActivity : Activity() {
    internal val backCallbacks = ArrayList<A_2>()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.isEnabled }
        @Suppress("DEPRECATION")
        if (callback != null) callback.handleOnBackPressed() else super.onBackPressed()
    }
}
