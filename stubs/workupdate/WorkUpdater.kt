// Stand-in for the job scheduler library's in-place update of an existing work spec.
package workupdate

import androidx.work.Configuration
import androidx.work.impl.WorkDatabase
import g0.f_2
import o0.i_2
import workimpl.Scheduler
import workimpl.Schedulers

object WorkUpdater {
    /**
     * Replaces the stored spec of the same id and its tags. Work that is not running is handed to
     * the schedulers again; running work picks the new spec up on its next run.
     */
    @JvmStatic
    fun updateWork(processor: f_2, workDatabase: WorkDatabase, configuration: Configuration, schedulers: List<Scheduler>, spec: i_2, tags: Set<String>) {
        val dao = workDatabase.t()
        val old = dao.getWorkSpec(spec.id) ?: throw IllegalArgumentException("Worker with ${spec.id} doesn't exist")
        if (old.isPeriodic() != spec.isPeriodic()) {
            throw UnsupportedOperationException("Can't update ${old.workerClassName} Worker to ${spec.workerClassName} Worker. Update operation must preserve worker's type.")
        }
        dao.updateWorkSpec(spec, tags)
        if (!processor.isEnqueued(spec.id)) {
            for (scheduler in schedulers) scheduler.cancel(spec.id)
            Schedulers.schedule(configuration, workDatabase, schedulers)
        }
    }
}
