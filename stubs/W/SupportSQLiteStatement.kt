// Stand-in for the database library's compiled statement (shortened package).
package W

import V.SupportSQLiteProgramBinder

interface SupportSQLiteStatement : SupportSQLiteProgramBinder {
    fun executeInsert(): Long
}
