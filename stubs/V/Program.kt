// Stand-in for the database library's program types (shortened package): a query with its SQL
// that binds its arguments (SupportSQLiteProgram), and the target that takes bound arguments by
// 1-based index (SupportSQLiteProgramBinder).
package V

import java.io.Closeable

interface SupportSQLiteProgramBinder : Closeable {
    fun bindNull(index: Int)
    fun bindLong(index: Int, value: Long)
    fun bindDouble(index: Int, value: Double)
    fun bindString(index: Int, value: String)
    fun bindBlob(index: Int, value: ByteArray)
}

interface SupportSQLiteProgram {
    val sql: String
    fun bindTo(binder: SupportSQLiteProgramBinder)
}
