/*
 * Produces a value into the completer unless the shared flag was set first.
 */
package work

import androidx.concurrent.futures.k_2
import java.util.concurrent.atomic.AtomicBoolean

/** Completes [completer] with what [producer] gives, unless [cancelled] is set first. */
class CompleterTask(val cancelled: AtomicBoolean, val completer: k_2, val producer: () -> Any?) : Runnable {

    override fun run() {
        // The flag is read once, so setting it later does not stop a producer already running.
        if (cancelled.get()) return
        try {
            completer.c.set(producer())
        } catch (e: Exception) {
            completer.c.setException(e)
        }
    }
}
