// Stand-in for the database library's compiled statement (shortened package).
package W

import V.SupportSQLiteProgramBinder

interface SupportSQLiteStatement : SupportSQLiteProgramBinder {
    fun execute()
    fun executeUpdateDelete(): Int
    fun executeInsert(): Long
    fun simpleQueryForLong(): Long
}
