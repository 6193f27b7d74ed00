// Stand-in for the job scheduler library's worker that runs another worker while its constraints
// hold: its result future takes the inner worker's result.
package androidx.work.impl.workers

import androidx.work.ListenableWorker
import q0.k_2

class ConstraintTrackingWorker : ListenableWorker() {
    val future = k_2()

    companion object {
        /** Called when the inner worker's future [inner] is done. */
        @JvmStatic
        fun c(worker: ConstraintTrackingWorker, inner: S0.a_2) {
            worker.future.l(inner)
        }
    }
}
