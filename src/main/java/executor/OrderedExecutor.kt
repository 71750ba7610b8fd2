/*
 * Runs commands in order over another executor, queuing each in a TaskRunner of kind 1 and handing
 * on only one at a time.
 */
package executor

import app.hooks.TaskRunner
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs tasks one after another on [executor], in the order they were given. */
class OrderedExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        // The wrapper holds this executor so that the next task can start once its command ends.
        tasks.offer(TaskRunner(command, 1, this))
        if (active == null) {
            scheduleNext()
        }
    }

    /** Starts the next queued task, if any. */
    @Synchronized
    fun scheduleNext() {
        // An empty queue gives null, which clears active so the next execute hands its task on at
        // once.
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
