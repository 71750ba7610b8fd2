/*
 * Delivery target; as a plain class, two contexts are equal only when they are the same object.
 */
package transport

import delivery.Urgency

/** Where and how soon events go: a backend, its extras and an urgency. */
class DeliveryContext(val backendName: String, val extras: ByteArray?, val urgency: Urgency) {

    companion object {
        @JvmStatic
        fun builder() = ContextBuilder()
    }
}
