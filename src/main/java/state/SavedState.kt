package state

/** A saved state; handed in by its caller. */
interface SavedState
