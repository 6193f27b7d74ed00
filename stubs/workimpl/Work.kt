// Stand-in for the job scheduler library's core: the manager's parts, the scheduler interface and
// the step that hands enqueued work to the schedulers.
package workimpl

import androidx.work.Configuration
import androidx.work.impl.WorkDatabase
import g0.f_2
import o0.i_2

interface Scheduler {
    fun schedule(vararg workSpecs: i_2)
    fun cancel(workSpecId: String)
}

class WorkManagerCore(
    val workDatabase: WorkDatabase,
    val processor: f_2,
    val configuration: Configuration,
    val schedulers: List<Scheduler>,
)

object Schedulers {
    /** Hands the enqueued, not yet scheduled work specs (up to the configured limit) to every scheduler. */
    @JvmStatic
    fun schedule(configuration: Configuration, workDatabase: WorkDatabase, schedulers: List<Scheduler>) {
        if (schedulers.isEmpty()) return
        val dao = workDatabase.t()
        val eligible = dao.getEligibleWorkForScheduling(configuration.maxSchedulerLimit)
        if (eligible.isEmpty()) return
        val now = System.currentTimeMillis()
        for (spec in eligible) dao.markWorkSpecScheduled(spec.id, now)
        for (scheduler in schedulers) scheduler.schedule(*eligible.toTypedArray())
    }
}
