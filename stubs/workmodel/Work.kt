// Stand-in for the job scheduler library's work id and operation.
package workmodel

import androidx.work.z_2

class WorkIdentifier(val workSpecId: String)

/** An operation in progress until a state is set. */
class WorkOperation {
    @Volatile
    var state: z_2? = null
        private set

    fun setState(state: z_2) {
        this.state = state
    }
}
