// Stand-in for the job scheduler library's database: the open helper it runs on (h), its
// thread checks (a, b) and its work spec table (t), kept in memory.
package androidx.work.impl

import android.os.Looper
import o0.i_2
import sqlite.OpenHelper

class WorkDatabase(private val openHelper: OpenHelper, private val allowMainThreadQueries: Boolean = false) {
    private val workSpecDao = WorkSpecDao()

    /** Throws when called on the main thread, unless main-thread queries are allowed. */
    fun a() {
        check(allowMainThreadQueries || Looper.myLooper() != Looper.getMainLooper()) {
            "Cannot access database on the main thread since it may potentially lock the UI for a long period of time."
        }
    }

    /** No suspending transactions exist here, so nothing can conflict. */
    fun b() {}

    fun h(): OpenHelper = openHelper

    fun t(): WorkSpecDao = workSpecDao
}

/** Work specs with their state, unique name, tags and the time they were handed to schedulers. */
class WorkSpecDao {
    class IdAndState(val id: String, val state: Int)

    private class Row(var spec: i_2, var state: Int, val name: String?, var tags: Set<String>, var scheduled: Long = -1)

    private val rows = LinkedHashMap<String, Row>()

    @Synchronized
    fun insertWorkSpec(spec: i_2, name: String?, state: Int = ENQUEUED, tags: Set<String> = emptySet()) {
        rows[spec.id] = Row(spec, state, name, tags)
    }

    @Synchronized
    fun getIdAndStatesForName(name: String): List<IdAndState> =
        rows.values.filter { it.name == name }.map { IdAndState(it.spec.id, it.state) }

    @Synchronized
    fun getWorkSpec(id: String): i_2? = rows[id]?.spec

    @Synchronized
    fun delete(id: String) {
        rows.remove(id)
    }

    /** Replaces the spec and tags; the work is handed to the schedulers again. */
    @Synchronized
    fun updateWorkSpec(spec: i_2, tags: Set<String>) {
        val row = rows[spec.id] ?: return
        row.spec = spec
        row.tags = tags
        row.scheduled = -1
    }

    /** Enqueued specs not yet handed to a scheduler, oldest first. */
    @Synchronized
    fun getEligibleWorkForScheduling(limit: Int): List<i_2> =
        rows.values.filter { it.state == ENQUEUED && it.scheduled == -1L }.take(limit).map { it.spec }

    @Synchronized
    fun markWorkSpecScheduled(id: String, time: Long) {
        rows[id]?.scheduled = time
    }

    companion object {
        const val ENQUEUED = 0
    }
}
