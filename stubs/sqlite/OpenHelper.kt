// Stand-in for the database library's open helper API: the helper, its configuration and
// factory, its callback and the database it opens.
package sqlite

import android.content.Context
import W.SupportSQLiteStatement

interface Database {
    fun execSQL(sql: String)
    fun compileStatement(sql: String): SupportSQLiteStatement
}

/** Creates the schema at [version] and moves older databases up to it. */
abstract class OpenHelperCallback(val version: Int) {
    abstract fun onCreate(db: Database)
    abstract fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int)
}

interface OpenHelper {
    val writableDatabase: Database
    fun close()
}

/** [name] null opens an in-memory database. */
class OpenHelperConfig(
    val context: Context,
    val name: String?,
    val callback: OpenHelperCallback,
    val useNoBackupDirectory: Boolean = false,
    val allowDataLossOnRecovery: Boolean = false,
)

interface OpenHelperFactory {
    fun createConfig(configuration: OpenHelperConfig): OpenHelper
}
