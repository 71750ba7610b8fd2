/*
 * Keeps three SQLite tables: events, metadata rows pointing at event ids, and drop counters per
 * source and reason. Tables are made on construction, events are read in batches per delivery
 * context, and drop counts grow by upsert.
 */
package store

import android.database.sqlite.SQLiteDatabase
import metrics.DropReason
import transport.DeliveryContext

/** Keeps events, their metadata and the counts of dropped events in an SQLite database. */
class EventStore(private val db: SQLiteDatabase, val config: StoreConfig) {

    /**
     * IF NOT EXISTS lets several stores open the same database without failing.
     */
    init {
        db.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, urgency TEXT NOT NULL, payload TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS event_metadata (event_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS dropped_counts (log_source TEXT NOT NULL, reason TEXT NOT NULL, count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))")
    }

    fun getDatabase(): SQLiteDatabase = db

    /** Up to [limit] events of the context's backend and urgency, oldest first. */
    fun loadEvents(db: SQLiteDatabase, context: DeliveryContext, limit: Int): MutableList<StoredEvent> {
        val events = ArrayList<StoredEvent>()
        val selection = "backend_name = ? AND urgency = ?"
        // Only the id and payload are read, so each event starts with empty metadata, and a NULL
        // payload comes back as null. The urgency is matched by its enum name.
        db.query("events", arrayOf("_id", "payload"), selection, arrayOf(context.backendName, context.urgency.name), null, null, "_id", limit.toString()).use { cursor ->
            while (cursor.moveToNext()) {
                events.add(StoredEvent(cursor.getLong(0), context, Event(cursor.getString(1))))
            }
        }
        return events
    }

    /** Adds [count] to the count kept for [logSource] and [reason]. */
    fun recordDropped(count: Long, reason: DropReason, logSource: String) {
        // The composite primary key turns a repeated pair into an update that adds to the stored
        // count, so recording 2 and then 2 for one pair leaves 4.
        db.execSQL(
            "INSERT INTO dropped_counts (log_source, reason, count) VALUES (?, ?, ?) " +
                "ON CONFLICT (log_source, reason) DO UPDATE SET count = count + excluded.count",
            arrayOf<Any>(logSource, reason.name, count)
        )
    }

    /**
     * For ids 1 and 2 toIdList gives (1,2), and an empty input gives ().
     */
    companion object {
        /** The ids as an SQL list, such as (1,2,3). */
        @JvmStatic
        fun toIdList(ids: Iterable<Long?>): String = ids.joinToString(",", "(", ")")
    }
}
