// Stand-in for the listenable future interface (shortened name): a Future that runs listeners
// when done.
package S0

import java.util.concurrent.Executor
import java.util.concurrent.Future

interface a_2 : Future<Any?> {
    fun addListener(listener: Runnable, executor: Executor)
}
