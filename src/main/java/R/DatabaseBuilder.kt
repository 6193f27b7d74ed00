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
    var migrationStartSet: HashSet<Int>? = null
        private set

    private val migrations = mutableListOf<Migration>()
    private val typeConverters = mutableListOf<Any>()
    private val callbacks = mutableListOf<Any>()
    private val minimumVersion = AUTO_CLOSE_DEFAULT_TIME_UNIT

    private val multiInstanceInvalidation: Long = AUTO_CLOSE_NO_TIMEOUT

    private var requireMigration: Boolean = true
    private val migrationContext = MigrationContainer(15)

    private val explicitTypeConverters = mutableSetOf<Any>()

    /**
     * migrationStartSet is created on the first call and stays null if this is never called.
     */
    internal fun addMigrations(vararg migrations: Migration) {
        if (migrationStartSet == null) {
            migrationStartSet = HashSet()
        }
        for (migration in migrations) {
            // Both ends of each migration are recorded, and the set collapses repeats: 1→2 and 2→3
            // give {1, 2, 3}.
            migrationStartSet!!.add(migration.startVersion)
            migrationStartSet!!.add(migration.endVersion)
        }
        // Only version numbers go in the set; the migrations themselves go to migrationContext.
        migrationContext.addMigrations(*migrations)
    }

    private companion object {
        const val AUTO_CLOSE_NO_TIMEOUT: Long = -1
        const val AUTO_CLOSE_DEFAULT_TIME_UNIT = 1

    }
}
