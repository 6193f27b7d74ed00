// Stand-in for the job scheduler library's futures (shortened names): i_2 is the base future
// whose field [i_2.b] holds its outcome, a_2 the outcome of a cancelled one, k_2 the settable one.
package q0

import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class a_2

open class i_2 : S0.a_2 {
    private class Failure(val error: Throwable)
    private object Null

    /** null while pending; then the value, a Failure, or a_2 when cancelled. */
    @Volatile
    @JvmField
    var b: Any? = null

    private val done = CountDownLatch(1)
    private val listeners = ArrayList<Pair<Runnable, Executor>>()

    private fun complete(outcome: Any): Boolean {
        val ready: List<Pair<Runnable, Executor>>
        synchronized(this) {
            if (b != null) return false
            b = outcome
            ready = listeners.toList()
            listeners.clear()
        }
        done.countDown()
        for ((listener, executor) in ready) executor.execute(listener)
        return true
    }

    fun set(value: Any?): Boolean = complete(value ?: Null)

    fun setException(error: Throwable): Boolean = complete(Failure(error))

    /** Completes this future as [future] completes: same value, failure or cancellation. */
    fun l(future: S0.a_2): Boolean {
        if (isDone) return false
        future.addListener({
            if (future.isCancelled) {
                cancel(false)
            } else {
                try {
                    set(future.get())
                } catch (e: ExecutionException) {
                    setException(e.cause ?: e)
                }
            }
        }, Runnable::run)
        return true
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = complete(a_2())

    override fun isCancelled(): Boolean = b is a_2

    override fun isDone(): Boolean = b != null

    override fun get(): Any? {
        done.await()
        return outcome()
    }

    override fun get(timeout: Long, unit: TimeUnit): Any? {
        if (!done.await(timeout, unit)) throw TimeoutException()
        return outcome()
    }

    private fun outcome(): Any? = when (val v = b) {
        is a_2 -> throw CancellationException("Task was cancelled.")
        is Failure -> throw ExecutionException(v.error)
        Null -> null
        else -> v
    }

    override fun addListener(listener: Runnable, executor: Executor) {
        synchronized(this) {
            if (b == null) {
                listeners += listener to executor
                return
            }
        }
        executor.execute(listener)
    }
}

class k_2 : i_2()
