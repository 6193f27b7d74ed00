// Stand-in for the job scheduler library's worker that runs another worker while its constraints
// hold: its result future takes the inner worker's result, or retry once the constraints fail.
package androidx.work.impl.workers

import androidx.work.ListenableWorker
import q0.k_2

class ConstraintTrackingWorker : ListenableWorker() {
    private val lock = Any()

    @Volatile
    var areConstraintsUnmet = false

    val future = k_2()

    companion object {
        const val RETRY = "retry"

        /** Called when the inner worker's future [inner] is done. */
        @JvmStatic
        fun c(worker: ConstraintTrackingWorker, inner: S0.a_2) {
            synchronized(worker.lock) {
                if (worker.areConstraintsUnmet) worker.future.set(RETRY) else worker.future.l(inner)
            }
        }
    }
}
