/*
 * Single run method; TaskRunner kind 25 runs it and logs its failures.
 */
package tasks

/** Work run later; handed in by its caller. */
interface DeferredTask {
    fun run()
}
