/*
 * Hands out a compiled statement for sqlText. One cached statement is reused while it is free, and
 * when it is busy a separate one is compiled. An AtomicBoolean tracks whether the cached statement
 * is taken, and release clears it only for that cached instance. database must be set, through the
 * constructor or the property, before acquire is called. The class also declares abstract
 * map-style accessors used by toArray, plus a static set-equality helper.
 */
package R

import W.SupportSQLiteStatement
import androidx.work.impl.WorkDatabase
import java.util.concurrent.atomic.AtomicBoolean

abstract class SharedSQLiteStatement {
    abstract val sqlText: String
    /**
     * lateinit: reading it before assignment throws UninitializedPropertyAccessException.
     */
    open lateinit var database: WorkDatabase

    private val inUse = AtomicBoolean(false)
    /**
     * Compiled on first use. Kotlin's default lazy initializes under a lock, so it is compiled
     * only once.
     */
    private val statement = lazy { createNewStatement() }

    constructor()

    constructor(db: WorkDatabase) : this() {
        this.database = db
    }

    open fun acquire(): SupportSQLiteStatement {
        database.a()
        // Only the caller that flips false to true gets the cached statement. Concurrent callers
        // get fresh ones.
        return if (inUse.compareAndSet(false, true)) {
            statement.value
        } else {
            createNewStatement()
        }
    }

    protected open fun createNewStatement(): SupportSQLiteStatement {
        val query = sqlText

        database.a()
        database.b()
        return database.h().writableDatabase.compileStatement(query)
    }

    open fun release(statement: SupportSQLiteStatement) {
        // Uses an identity check, so releasing a fresh statement leaves the flag untouched.
        // Reading statement.value compiles the cached statement if it does not exist yet.
        if (statement === this.statement.value) {
            inUse.set(false)
        }
    }

    // Copies entryCount() elements into the array, allocating a larger one of the same
    // component type if needed, and null-terminates it when there is room left.
    open fun toArray(array: Array<Any?>, column: Int): Array<Any?> {
        var result = array
        val count = entryCount()
        // With an array of size 2 and 5 entries, a new array of size 5 is made. With an array of
        // size 8, the same array is filled and index 5 is set to null.
        if (result.size < count) {
            @Suppress("UNCHECKED_CAST")
            result = java.lang.reflect.Array.newInstance(result.javaClass.componentType, count) as Array<Any?>
        }
        for (index in 0 until count) {
            result[index] = elementAt(index, column)
        }
        if (result.size > count) {
            result[count] = null
        }
        return result
    }

    abstract fun clearEntries()

    abstract fun elementAt(index: Int, column: Int): Any?

    abstract fun backingMap(): Map<*, *>

    abstract fun entryCount(): Int

    abstract fun keyIndex(key: Any?): Int

    abstract fun valueIndex(value: Any?): Int

    abstract fun putEntry(key: Any?, value: Any?)

    abstract fun removeEntryAt(index: Int)

    abstract fun setValueAt(index: Int, value: Any?): Any?

    companion object {
        @JvmStatic
        fun setsEqual(set: Set<*>, other: Any?): Boolean {
            if (set === other) {
                return true
            }
            // Sets are equal when their sizes match and one contains all of the other. An NPE or
            // ClassCastException thrown by containsAll, for example from null or foreign elements,
            // counts as not equal.
            if (other is Set<*>) {
                return try {
                    set.size == other.size && set.containsAll(other)
                } catch (e: NullPointerException) {
                    false
                } catch (e: ClassCastException) {
                    false
                }
            }
            return false
        }
    }
}
