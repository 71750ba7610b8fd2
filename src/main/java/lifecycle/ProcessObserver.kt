package lifecycle

/** Observes the process lifecycle; handed in by its caller. */
interface ProcessObserver
