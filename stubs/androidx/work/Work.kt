// Stand-in for the job scheduler library's public classes under the names the app uses: the work
// request (A_2), operation states (z_2, success in z_2.u1; w_2, failure), the configuration and
// the worker base class.
package androidx.work

import o0.i_2
import q0.k_2

/** A work request: its spec [b] and tags [c]. */
class A_2(@JvmField val b: i_2, @JvmField val c: Set<String>)

/** An operation's state; [u1] is success. */
open class z_2 {
    companion object {
        @JvmField
        val u1 = z_2()
    }
}

/** A failed operation. */
class w_2(throwable: Throwable) : z_2()

/** [maxSchedulerLimit]: most work specs handed to the schedulers at once. */
class Configuration(val maxSchedulerLimit: Int = 20)

abstract class ListenableWorker {
    /** Workers that run in the foreground override this; the default fails. */
    open fun getForegroundInfoAsync(): S0.a_2 = k_2().apply {
        setException(IllegalStateException("Expedited WorkRequests require a ListenableWorker to provide an implementation for `getForegroundInfoAsync()`"))
    }
}
