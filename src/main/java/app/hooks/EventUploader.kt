package app.hooks

import store.EventStore

/** Uploads stored events; [metricsStore] counts the dropped ones. */
class EventUploader(val eventStore: EventStore, val metricsStore: EventStore)
