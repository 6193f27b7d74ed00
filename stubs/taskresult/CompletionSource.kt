// Stand-in for the platform services client's task completion source: completed once, with a result.
package taskresult

class CompletionSource {
    @Volatile
    var isComplete = false
        private set

    @Volatile
    var result: Any? = null
        private set

    @Synchronized
    fun setResult(value: Any?) {
        check(!isComplete) { "Task is already complete" }
        result = value
        isComplete = true
    }
}
