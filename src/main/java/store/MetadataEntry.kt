package store

/** One name and value of an event's metadata. */
data class MetadataEntry(val name: String, val value: String)
