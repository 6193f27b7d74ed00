// Stand-in for the job scheduler library's step that enqueues a request under a unique name.
package worktask

import androidx.work.A_2
import workimpl.Schedulers
import workimpl.WorkManagerCore

class EnqueueNewWork(private val workManager: WorkManagerCore, private val name: String, private val request: A_2) {
    operator fun invoke() {
        workManager.workDatabase.t().insertWorkSpec(request.b, name, tags = request.c)
        Schedulers.schedule(workManager.configuration, workManager.workDatabase, workManager.schedulers)
    }
}
