/*
 * Holds a SQL string and its bound arguments so they can be replayed onto another binder. acquire
 * hands out a pooled instance or a new one, callers bind values by 1-based index, bindTo copies
 * them onward, and release puts the object back. The pool is shared by every instance and is
 * touched only while holding its own lock. Each value lives in a per-type array, and the types
 * array tags which of those arrays holds the live value for each index.
 */
package R

import V.SupportSQLiteProgram
import V.SupportSQLiteProgramBinder
import java.util.TreeMap

class RoomSQLiteQuery(capacity: Int) : SupportSQLiteProgram, SupportSQLiteProgramBinder {

    /**
     * Fixed at construction and used as the pool key. A reused object can have a capacity larger
     * than its current argCount.
     */
    val capacity: Int

    @Volatile
    private var query: String? = null

    /**
     * Total number of arguments.
     */
    private var argCount = 0

    /**
     * Argument types and values by 1-based bind index; the type codes are the ARG_TYPE_* constants.
     */
    private val types: IntArray = IntArray(capacity + 1)
    /**
     * All value arrays have capacity + 1 slots, so index capacity is valid and slot 0 is never
     * used.
     */
    private val longs: LongArray = LongArray(capacity + 1)
    private val doubles: DoubleArray = DoubleArray(capacity + 1)
    private val strings: Array<String?> = arrayOfNulls(capacity + 1)
    private val blobs: Array<ByteArray?> = arrayOfNulls(capacity + 1)

    init {
        this.capacity = capacity
    }

    /**
     * TreeMap.put replaces any pooled object with the same capacity, so the pool keeps at most one
     * object per capacity. Once released, the object can be handed to the next acquire caller.
     */
    fun release() {
        synchronized(queryPool) {
            queryPool.put(capacity, this)
            trimPoolIfNeeded()
        }
    }

    /**
     * Throws IllegalStateException when acquire was given a null query.
     */
    override val sql: String
        get() = checkNotNull(query)

    /**
     * Does nothing. Returning the object to the pool is done by release.
     */
    override fun close() {}

    override fun bindString(index: Int, value: String) {
        // 1-indexing
        types[index] = ARG_TYPE_STRING
        // Values in the other arrays for this index are not cleared. bindTo reads only the array
        // named by the type tag.
        strings[index] = value
    }

    override fun bindNull(index: Int) {
        // 1-indexing
        types[index] = ARG_TYPE_NULL
    }

    override fun bindDouble(index: Int, value: Double) {
        // 1-indexing
        types[index] = ARG_TYPE_DOUBLE
        doubles[index] = value
    }

    /**
     * Visits only indexes 1 through argCount. A tag of 0, as on a fresh object, matches no branch
     * and is skipped. acquire does not reset tags.
     */
    override fun bindTo(binder: SupportSQLiteProgramBinder) {
        for (i in 1..argCount) {
            when (types[i]) {
                ARG_TYPE_NULL -> binder.bindNull(i)
                ARG_TYPE_LONG -> binder.bindLong(i, longs[i])
                ARG_TYPE_DOUBLE -> binder.bindDouble(i, doubles[i])
                // requireNotNull throws IllegalArgumentException if the tag says string but no
                // value is stored.
                ARG_TYPE_STRING -> binder.bindString(i, requireNotNull(strings[i]) { "Required value was null." })
                ARG_TYPE_BLOB -> binder.bindBlob(i, requireNotNull(blobs[i]) { "Required value was null." })
            }
        }
    }

    override fun bindLong(index: Int, value: Long) {
        // 1-indexing
        types[index] = ARG_TYPE_LONG
        longs[index] = value
    }

    override fun bindBlob(index: Int, value: ByteArray) {
        // 1-indexing
        types[index] = ARG_TYPE_BLOB
        blobs[index] = value
    }

    companion object {
        // Maximum number of queries we'll keep cached.
        const val DESIRED_POOL_SIZE = 15

        // Once pool is full, number of queries we'll trim to.
        private const val TRIM_SIZE = 10

        private val queryPool = TreeMap<Int, RoomSQLiteQuery>()

        @JvmStatic
        fun acquire(argumentCount: Int, query: String?): RoomSQLiteQuery {
            synchronized(queryPool) {
                // ceilingEntry picks the smallest pooled capacity that is at least argumentCount.
                // For example, with capacities 3 and 8 pooled, acquire(5) takes the capacity-8
                // object and sets argCount to 5.
                val entry = queryPool.ceilingEntry(argumentCount)
                if (entry != null) {
                    queryPool.remove(entry.key)
                    val sqliteQuery = entry.value
                    sqliteQuery.query = query
                    sqliteQuery.argCount = argumentCount
                    return sqliteQuery
                }
            }
            // No pooled object is large enough, so a new one is built, with capacity exactly
            // argumentCount and outside the lock.
            val sqLiteQuery =
                RoomSQLiteQuery(argumentCount)
            sqLiteQuery.query = query
            sqLiteQuery.argCount = argumentCount
            return sqLiteQuery
        }

        private fun trimPoolIfNeeded() {
            // Each release adds at most one entry, so trimming starts at 16. Then toBeRemoved is
            // 16 - 10 = 6, and the six largest capacities are dropped from the descending key set,
            // which leaves 10.
            if (queryPool.size > DESIRED_POOL_SIZE) {
                val toBeRemoved = queryPool.size - TRIM_SIZE
                val iterator = queryPool.descendingKeySet().iterator()
                var count = 0
                while (iterator.hasNext()) {
                    iterator.next()
                    iterator.remove()
                    if (++count >= toBeRemoved) {
                        break
                    }
                }
            }
        }

        /**
         * Codes start at 1, so the 0 in a fresh IntArray means unbound.
         */
        private const val ARG_TYPE_NULL = 1
        private const val ARG_TYPE_LONG = 2
        private const val ARG_TYPE_DOUBLE = 3
        private const val ARG_TYPE_STRING = 4
        private const val ARG_TYPE_BLOB = 5
    }
}
