// Stand-in for the job scheduler library's foreground step (shortened name): the run's future [b]
// and its worker [e].
package p0

import androidx.work.ListenableWorker
import q0.k_2

class s_2(@JvmField val b: k_2, @JvmField val e: ListenableWorker)
