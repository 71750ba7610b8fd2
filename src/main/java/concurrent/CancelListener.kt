/*
 * Sets a shared flag when run, so a CompleterTask holding the same flag skips its producer.
 */
package concurrent

import java.util.concurrent.atomic.AtomicBoolean

/** Runs when a future is done; sets [flag] so that work not yet started is skipped. */
class CancelListener(val flag: AtomicBoolean, val kind: Int) : Runnable {

    override fun run() {
        flag.set(true)
    }
}
