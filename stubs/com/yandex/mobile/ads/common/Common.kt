// Stand-in for the ad SDK's common classes: the ad request, its error and the SDK's activity.
package com.yandex.mobile.ads.common

import androidx.activity.ComponentActivity

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

class AdRequestError(val code: Int, val description: String) {
    companion object {
        const val INVALID_REQUEST = 2
    }
}

/** The activity the ad SDK shows full-screen ads in. */
open class AdActivity : ComponentActivity()
