/*
 * Collects settings for opening a database from a Context and an optional name, such as executors,
 * an open helper factory, flags, migrations, type converters and callbacks. In the code here,
 * addMigrations is the only method that changes state after construction. It records the start and
 * end version of each migration in migrationStartAndEndVersions and passes the migrations
 * themselves to migrationContainer.
 */
package R

import android.content.Context
import A.MigrationContainer
import E.OpenHelperFactory
import S.Migration
import java.util.concurrent.Executor

class DatabaseBuilder internal constructor(
    private val context: Context,
    private val name: String?
) {
    private var transactionExecutor: Executor? = null
    private var queryExecutor: Executor? = null
    private var openHelperFactory: OpenHelperFactory? = null

    private var allowMainThreadQueries = false
    private var fallbackToDestructiveMigration = false
    /**
     * Readable from outside but set only here. Because it is a set, shared versions collapse:
     * adding 1→2 and 2→3 leaves {1, 2, 3}.
     */
    var migrationStartAndEndVersions: HashSet<Int>? = null
        private set

    private val migrations = mutableListOf<Migration>()
    private val typeConverters = mutableListOf<Any>()
    private val callbacks = mutableListOf<Any>()
    private val autoCloseTimeUnit = AUTO_CLOSE_DEFAULT_TIME_UNIT

    private val autoCloseTimeout: Long = AUTO_CLOSE_NO_TIMEOUT

    private var requireMigration: Boolean = true
    private val migrationContainer = MigrationContainer(15)

    private val explicitTypeConverters = mutableSetOf<Any>()

    /**
     * migrationStartAndEndVersions is created on the first call and stays null if this is never called.
     */
    internal fun addMigrations(vararg migrations: Migration) {
        if (migrationStartAndEndVersions == null) {
            migrationStartAndEndVersions = HashSet()
        }
        // Adding the same migration twice changes nothing in the set, because HashSet ignores
        // duplicates.
        for (migration in migrations) {
            migrationStartAndEndVersions!!.add(migration.startVersion)
            migrationStartAndEndVersions!!.add(migration.endVersion)
        }
        // Only version numbers go in the set; the migrations themselves go to migrationContainer.
        migrationContainer.addMigrations(*migrations)
    }

    private companion object {
        /**
         * -1 marks that no auto-close timeout is configured, and it is the value autoCloseTimeout
         * keeps.
         */
        const val AUTO_CLOSE_NO_TIMEOUT: Long = -1
        const val AUTO_CLOSE_DEFAULT_TIME_UNIT = 1

    }
}
