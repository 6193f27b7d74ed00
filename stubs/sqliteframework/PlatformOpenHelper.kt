// Stand-in for the database library's open helper on the platform's SQLite.
package sqliteframework

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import sqlite.Database
import sqlite.OpenHelper
import sqlite.OpenHelperCallback
import W.SupportSQLiteStatement
import java.io.File

class PlatformOpenHelper(
    private val context: Context,
    name: String?,
    private val callback: OpenHelperCallback,
    useNoBackupDirectory: Boolean,
    private val allowDataLossOnRecovery: Boolean,
) : OpenHelper {
    private val path: String? =
        if (name != null && useNoBackupDirectory) File(context.noBackupFilesDir, name).absolutePath else name

    private val helper = object : SQLiteOpenHelper(context, path, null, callback.version) {
        override fun onCreate(db: SQLiteDatabase) = callback.onCreate(PlatformDatabase(db))
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            callback.onUpgrade(PlatformDatabase(db), oldVersion, newVersion)
    }

    /** A file that fails to open is deleted and created again when data loss is allowed. */
    override val writableDatabase: Database
        get() = PlatformDatabase(
            try {
                helper.writableDatabase
            } catch (e: SQLiteException) {
                // Any SQLiteException leads to deletion here, even one thrown by onCreate, by
                // onUpgrade or by the platform's default onDowngrade. The database library instead
                // retries the open once and rethrows errors from those callbacks without deleting
                // the file.
                if (!allowDataLossOnRecovery || path == null) throw e
                helper.close()
                context.deleteDatabase(path)
                helper.writableDatabase
            }
        )

    override fun close() = helper.close()
}

private class PlatformDatabase(private val db: SQLiteDatabase) : Database {
    override fun execSQL(sql: String) = db.execSQL(sql)
    override fun compileStatement(sql: String): SupportSQLiteStatement = PlatformStatement(db.compileStatement(sql))
}

private class PlatformStatement(private val s: SQLiteStatement) : SupportSQLiteStatement {
    override fun bindNull(index: Int) = s.bindNull(index)
    override fun bindLong(index: Int, value: Long) = s.bindLong(index, value)
    override fun bindDouble(index: Int, value: Double) = s.bindDouble(index, value)
    override fun bindString(index: Int, value: String) = s.bindString(index, value)
    override fun bindBlob(index: Int, value: ByteArray) = s.bindBlob(index, value)
    override fun close() = s.close()
    override fun executeInsert(): Long = s.executeInsert()
}
