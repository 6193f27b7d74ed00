// Stand-in for the job scheduler library's work spec (shortened name). [intervalDuration] in ms,
// 0 for one-time work.
package o0

data class i_2(val id: String, val workerClassName: String, val intervalDuration: Long = 0L) {
    fun isPeriodic(): Boolean = intervalDuration != 0L
}
