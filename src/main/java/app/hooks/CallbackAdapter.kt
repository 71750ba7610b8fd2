/*
 * Bundles unrelated callbacks into one class that implements many interfaces, so one adapter
 * instance can be handed to whichever API needs it. Each method casts the constructor values
 * `arg1` and `arg2` to the types that callback needs. A mismatched adapter fails with
 * `ClassCastException` only when the method runs. Methods shared by several uses (`e`,
 * `cleanupEvents`, `i`) branch on `kind`. The main work is loading event batches with their
 * metadata from SQLite, filling Sentry baggage, and handing a completer's work to an executor with
 * cancellation wired in.
 */
package app.hooks

import android.database.sqlite.SQLiteDatabase

import callbacks.ScopeAction

import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.plugin.util.HttpRequestHandler

import concurrent.CancelListener
import concurrent.InlineExecutor

import delivery.Urgency

import io.sentry.B0_2
import io.sentry.E1_2
import io.sentry.E2
import io.sentry.L2
import io.sentry.Z_2
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.capacitor.SentryCapacitor
import io.sentry.k0_2
import io.sentry.protocol.v_2
import io.sentry.r1
import io.sentry.r2_2
import io.sentry.t1_2
import io.sentry.v0_2
import io.sentry.w1_2

import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

import metrics.DropReason

import store.DatabaseFunction
import store.EventStore
import store.MetadataEntry
import store.StoredEvent

import sync.GuardedWork

import transport.ContextBuilder
import transport.DeliveryContext

import work.CompleterTask

/**
 * Implements several callback interfaces at once. [kind] selects the behaviour
 * where one interface method serves more than one use; [arg1] and [arg2] hold
 * the values the callbacks work on.
 */
class CallbackAdapter(val arg1: Any?, val kind: Int, val arg2: Any?) : GuardedWork, DatabaseFunction, androidx.concurrent.futures.l_2, v0_2, t1_2, w1_2, E1_2, r2_2, io.sentry.util.d_2, r1, HttpRequestHandler.ProgressEmitter {

    /**
     * Fixes `kind` at 3 and stores the executor and block in the slots `c` reads them from.
     */
    constructor(executorService: ExecutorService, block: () -> Any?) : this(executorService, 3, block)

    /**
     * Forwards to `SentryCapacitor.f`, so the adapter must have been built with a
     * `SentryCapacitor` and a `JSObject`, and the options must be `SentryAndroidOptions`.
     */
    override fun a(options: E2) {
        SentryCapacitor.f(arg1 as SentryCapacitor, arg2 as JSObject, options as SentryAndroidOptions)
    }

    /**
     * Writes trace id, public key, release and environment from the scope and options only while
     * `baggage.e` is true. It then clears `e`, so a later call on the same baggage adds nothing.
     */
    override fun b(holder: ContextBuilder) {
        val baggage = holder.data as io.sentry.c_2
        if (baggage.e) {
            val scope = arg1 as Z_2
            val propagation = scope.A()
            val replayId: v_2 = scope.x()
            val traceId = propagation.traceId
            baggage.b("sentry-trace_id", traceId.toString())
            val options: E2 = arg2 as E2
            val publicKey = options.retrieveParsedDsn().b
            baggage.b("sentry-public_key", publicKey)
            baggage.b("sentry-release", options.getRelease())
            baggage.b("sentry-environment", options.getEnvironment())
            // Writes the replay id only when it differs from the `v_2.c` instance, so baggage
            // without a real replay carries no `sentry-replay_id`.
            if (v_2.c != replayId) {
                baggage.b("sentry-replay_id", replayId.toString())
            }
            baggage.b("sentry-transaction", null)
            if (baggage.e) {
                baggage.c = null
            }
            baggage.b("sentry-sampled", null)
            baggage.e = false
        }
    }

    /**
     * Hands one `AtomicBoolean` to both the cancel listener and the task, so cancelling the
     * completer's future sets the flag the task sees. The listener runs inline, and none is added
     * when `completer.c` is null.
     */
    override fun c(completer: androidx.concurrent.futures.k_2): Any {
        val cancelled = AtomicBoolean(false)
        val cancelListener = CancelListener(cancelled, 1)
        completer.c?.addListener(cancelListener, InlineExecutor.INSTANCE)
        val task = CompleterTask(cancelled, completer, arg2 as () -> Any?)
        (arg1 as ExecutorService).execute(task)
        return Unit
    }

    /**
     * Returns up to `loadBatchSize` events. Events with the context's own urgency come first. Any
     * room left is filled from the other urgencies in enum order, and each event is then rebuilt
     * with its metadata from one SQL query.
     */
    override fun loadEventMetadata(database: Any?): Any? {
        val db = database as SQLiteDatabase
        val store = arg1 as EventStore
        val config = store.config
        val batchSize = config.loadBatchSize
        val context = arg2 as DeliveryContext
        val events = store.loadEvents(db, context, batchSize)
        // Fill the remaining room with events of the other urgencies.
        for (urgency in Urgency.values()) {
            if (urgency == context.urgency) continue
            // Recomputed on every pass because `events` grows. With a batch size of 100 and 70
            // events already loaded, the next urgency may add at most 30, and the loop stops once
            // the batch is full.
            val remaining = config.loadBatchSize - events.size
            if (remaining <= 0) break
            val builder = DeliveryContext.builder()
            builder.setBackendName(context.backendName)
            if (urgency == null) throw NullPointerException("Null priority")
            builder.data = urgency
            builder.extras = context.extras
            events.addAll(store.loadEvents(db, builder.build(), remaining))
        }
        val metadata = HashMap<Long, MutableSet<MetadataEntry>>()
        // Joins the ids with commas and no trailing comma, so ids 4 and 9 give `event_id IN
        // (4,9)`.
        val sb = StringBuilder("event_id IN (")
        for (i in 0 until events.size) {
            val event = events.get(i)
            sb.append(event.id)
            if (i < events.size - 1) {
                sb.append(',')
            }
        }
        sb.append(')')
        val query = db.query("event_metadata", arrayOf("event_id", "name", "value"), sb.toString(), null, null, null, null)
        // The `finally` closes the cursor even if reading a row throws.
        try {
            while (query.moveToNext()) {
                val eventId = query.getLong(0)
                var entries = metadata.get(eventId)
                // Groups metadata rows by event id, creating each event's set the first time that
                // id appears.
                if (entries == null) {
                    entries = HashSet()
                    metadata.put(eventId, entries)
                }
                entries.add(MetadataEntry(query.getString(1), query.getString(2)))
            }
        } finally {
            query.close()
        }
        // Replaces entries through the list iterator, so batch order is kept. Events with no
        // metadata rows stay as loaded.
        val listIterator = events.listIterator()
        while (listIterator.hasNext()) {
            val stored = listIterator.next()
            if (!metadata.containsKey(stored.id)) continue
            val eventBuilder = stored.event.toBuilder()
            val id = stored.id
            for (entry in metadata.get(id)!!) {
                eventBuilder.addMetadata(entry.name, entry.value)
            }
            val rebuilt = eventBuilder.build()
            listIterator.set(StoredEvent(id, stored.context, rebuilt))
        }
        return events
    }

    /**
     * For kind 12, returns the id with hyphens removed; the literal `0000-0000` is first widened
     * to the full 36-character form, so it yields 32 characters. Every other kind calls `j_2.n`
     * with the options and a class name.
     */
    override fun e(): Any? {
        when (kind) {
            12 -> {
                val id = arg2 as String
                return (if (id == "0000-0000") {
                    "00000000-0000-0000-0000-000000000000"
                } else {
                    id
                }).replace("-", "")
            }
            else -> {
                return io.sentry.hints.j_2.n(arg2 as SentryAndroidOptions, "androidx.core.view.ScrollingView")
            }
        }
    }

    /**
     * Passes read progress straight to the filesystem plugin together with the stored call and
     * plugin.
     */
    override fun emit(current: Int?, total: Int?) {
        FilesystemPlugin.c(arg1 as PluginCall, arg2 as FilesystemPlugin, current, total)
    }

    /**
     * Tries `J`, then `I`, then `K`, returning the first result that does not throw. An exception
     * from `K` propagates to the caller.
     */
    override fun f(): Any? {
        val reader = arg2 as B0_2
        var value: Any? = reader
        try {
            value = reader.c.J()
        } catch (ignored: Exception) {
            try {
                value = reader.c.I()
            } catch (ignored2: Exception) {
                value = reader.c.K()
            }
        }
        return value
    }

    /**
     * For kind 0, deletes the given event rows. For any other kind, records each map entry as a
     * drop count for its log source.
     */
    override fun cleanupEvents(): Any? {
        when (kind) {
            0 -> {
                val store = (arg1 as EventUploader).eventStore
                val ids = arg2 as Iterable<Long?>
                // Skips the statement entirely when there are no ids to delete.
                if (ids.iterator().hasNext()) {
                    val sb = StringBuilder("DELETE FROM events WHERE _id in ")
                    sb.append(EventStore.toIdList(ids))
                    store.getDatabase().compileStatement(sb.toString()).execute()
                }
                return null
            }
            else -> {
                val uploader = arg1 as EventUploader
                val map = arg2 as HashMap<*, *>
                val iterator = map.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    // Each map value must be an `Int` count keyed by a `String` log source; the
                    // count is widened to `Long` for `recordDropped`.
                    val count = (entry.value as Int).toLong()
                    val reason = DropReason.INVALID_PAYLOD
                    val logSource = entry.key as String
                    uploader.metricsStore.recordDropped(count, reason, logSource)
                }
                return null
            }
        }
    }

    /**
     * Queues a `ScopeAction` of kind 9 on the scope, carrying the gesture listener, the scope and
     * the stored transaction.
     */
    override fun h(scope: Z_2) {
        val gestureListener = arg1 as io.sentry.android.core.internal.gestures.f_2
        scope.L(ScopeAction(gestureListener, scope, arg2 as k0_2, 9))
    }

    /**
     * Calls `y()` on the stored scope only when the given transaction is the same instance as the
     * one this kind tracks. Kind 5 tracks the tracer in `arg1`, kind 6 the transaction in `arg1`,
     * and any other kind the gesture listener's `e`.
     */
    override fun i(transaction: k0_2) {
        when (kind) {
            5 -> {
                val tracer = arg1 as L2
                if (transaction === tracer) {
                    (arg2 as Z_2).y()
                }
            }
            6 -> {
                if (transaction === (arg1 as k0_2)) {
                    (arg2 as Z_2).y()
                }
            }
            else -> {
                if (transaction === (arg1 as io.sentry.android.core.internal.gestures.f_2).e) {
                    (arg2 as Z_2).y()
                }
            }
        }
    }
}
