/*
 * Delivery urgencies that EventStore stores and queries by name, so renaming one stops stored rows
 * from matching.
 */
package delivery

/** How soon an event is to be delivered. */
enum class Urgency {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
