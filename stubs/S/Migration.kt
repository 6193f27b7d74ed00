// Stand-in for the database library's migration: moves a database from [startVersion] to [endVersion].
package S

import sqlite.Database

abstract class Migration(@JvmField val startVersion: Int, @JvmField val endVersion: Int) {
    abstract fun migrate(db: Database)
}
