// Stand-in for the database library's migration container: migrations by start, then end version.
package A

import S.Migration
import java.util.TreeMap

class MigrationContainer(capacity: Int) {
    private val migrations = HashMap<Int, TreeMap<Int, Migration>>(capacity)

    /** A later migration with the same start and end versions replaces the earlier one. */
    fun addMigrations(vararg migrations: Migration) {
        for (migration in migrations) {
            this.migrations.getOrPut(migration.startVersion) { TreeMap() }[migration.endVersion] = migration
        }
    }
}
