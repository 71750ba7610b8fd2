/*
 * Contract for cleanup work, with one cleanupEvents method whose result may be null.
 */
package sync

/** Work run while the store is guarded. */
interface GuardedWork {
    fun cleanupEvents(): Any?
}
