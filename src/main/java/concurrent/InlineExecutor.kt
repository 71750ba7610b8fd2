/*
 * Executor without threads: each command finishes before execute returns, and its exceptions reach
 * the caller.
 */
package concurrent

import java.util.concurrent.Executor

/** Runs each command at once on the calling thread. */
enum class InlineExecutor : Executor {
    INSTANCE;

    override fun execute(command: Runnable) {
        command.run()
    }
}
