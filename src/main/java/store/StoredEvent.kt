package store

import transport.DeliveryContext

/** An event as stored: its row id, delivery context and content. */
class StoredEvent(val id: Long, val context: DeliveryContext, val event: Event)
