// Stand-in for the job scheduler library's implementation classes under shortened names: the
// processor (f_2), a worker's run (t_2), the start/stop token (k_2), and the listener and launcher
// types they pass on.
package g0

import o0.i_2
import q0.k_2 as SettableFuture

fun interface ExecutionListener {
    fun b(workSpec: i_2, needsReschedule: Boolean)
}

fun interface WorkLauncher {
    /** Stops the work of [token] for [reason]. */
    fun d(token: k_2, reason: Int)
}

/** The processor: lock [k] and execution listeners [j]; it runs no work here. */
class f_2 {
    @JvmField
    val k = Any()

    @JvmField
    val j = ArrayList<ExecutionListener>()

    fun isEnqueued(workSpecId: String): Boolean = false
}

/** One run of a worker; [r] is its result future. */
class t_2 {
    @JvmField
    val r = SettableFuture()
}

class k_2
