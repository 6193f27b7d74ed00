// Stand-in for the activity library's back handling (shortened names): a back callback (A_2), the
// activity that hands Back to its enabled callbacks, newest first (ComponentActivity), and the
// registration of a callback with it (o_2).
package androidx.activity

import android.app.Activity

abstract class A_2(@Volatile var isEnabled: Boolean) {
    abstract fun handleOnBackPressed()
}

open class ComponentActivity : Activity() {
    internal val backCallbacks = ArrayList<A_2>()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.isEnabled }
        @Suppress("DEPRECATION")
        if (callback != null) callback.handleOnBackPressed() else super.onBackPressed()
    }
}

object o_2 {
    @JvmStatic
    fun `_access$addObserverForBackInvoker`(activity: ComponentActivity, callback: A_2) {
        activity.backCallbacks += callback
    }
}
