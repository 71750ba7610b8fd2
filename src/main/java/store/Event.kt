/*
 * An immutable event, plus a builder for adding metadata entries.
 */
package store

/** An event's payload and metadata. */
data class Event(val payload: String?, val metadata: Map<String, String> = emptyMap()) {

    /**
     * Copies the metadata into a new mutable map, so builder edits leave this event unchanged.
     */
    fun toBuilder() = Builder(payload, metadata.toMutableMap())

    class Builder(private val payload: String?, private val metadata: MutableMap<String, String>) {

        fun addMetadata(name: String, value: String): Builder {
            metadata[name] = value
            return this
        }

        fun build() = Event(payload, metadata)
    }
}
