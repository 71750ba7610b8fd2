package store

/** How an [EventStore] loads: at most [loadBatchSize] events a batch. */
class StoreConfig(val loadBatchSize: Int)
