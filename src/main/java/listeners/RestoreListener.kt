/*
 * Receives a saved state back; TaskRunner kind 2 passes it.
 */
package listeners

import state.SavedState

/** Restores what was saved; handed in by its caller. */
interface RestoreListener {
    fun restore(state: SavedState)
}
