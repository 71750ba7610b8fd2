/*
 * Fluent builder for DeliveryContext; the backend name must be set before build.
 */
package transport

import delivery.Urgency

/** Builds a [DeliveryContext]; [data] holds its urgency. */
class ContextBuilder {
    private lateinit var backendName: String
    var data: Any? = null
    var extras: ByteArray? = null

    fun setBackendName(name: String): ContextBuilder {
        backendName = name
        return this
    }

    /**
     * Throws when data is null or is not an Urgency.
     */
    fun build() = DeliveryContext(backendName, extras, data as Urgency)
}
