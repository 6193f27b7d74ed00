// Stand-in for the activity library's back handling (shortened names): a back callback (A_2) and
// its registration with the ad SDK's activity (o_2).
package androidx.activity

import com.yandex.mobile.ads.common.AdActivity

abstract class A_2(@Volatile var isEnabled: Boolean) {
    abstract fun handleOnBackPressed()
}

object o_2 {
    @JvmStatic
    fun `_access$addObserverForBackInvoker`(activity: AdActivity, callback: A_2) {
        activity.backCallbacks += callback
    }
}
