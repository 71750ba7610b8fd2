/*
 * Robolectric tests for CallbackAdapter, whose behaviour depends on the kind number and the
 * argument types given to its constructor. Each test builds an adapter over real collaborators,
 * such as an in-memory EventStore, Sentry options and scopes, or a single-thread executor. It then
 * calls one method and checks the state that method leaves behind.
 */
package app.hooks

import android.database.sqlite.SQLiteDatabase
import androidx.concurrent.futures.k_2
import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import delivery.Urgency
import io.sentry.B0_2
import io.sentry.L2
import io.sentry.Z_2
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.internal.gestures.f_2
import io.sentry.c_2
import io.sentry.capacitor.SentryCapacitor
import io.sentry.k0_2
import io.sentry.protocol.v_2
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.EventStore
import store.StoreConfig
import store.StoredEvent
import transport.ContextBuilder
import transport.DeliveryContext

@RunWith(RobolectricTestRunner::class)
class CallbackAdapterTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh in-memory database with a
     * batch size of 3.
     */
    private val store = EventStore(SQLiteDatabase.create(null), StoreConfig(3))
    private val db = store.getDatabase()

    private fun options() = SentryAndroidOptions().apply {
        dsn = "https://pubkey@o1.ingest.example/42"
        release = "pos@1.2"
        environment = "prod"
    }

    /**
     * Returns the first column of every row as text, stopping when the cursor runs out; use closes
     * the cursor.
     */
    private fun query(sql: String): List<String> = db.rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun a_copiesTheJavaScriptOptions() {
        val options = SentryAndroidOptions()
        // Kind 0 with a JSObject copies dsn, release and environment into the options.
        CallbackAdapter(SentryCapacitor(), 0, JSObject("""{"dsn":"https://k@host/1","release":"pos@1.2","environment":"prod"}""")).a(options)
        assertEquals(listOf("https://k@host/1", "pos@1.2", "prod"), listOf(options.dsn, options.release, options.environment))
    }

    @Test
    fun b_fillsTheBaggageOnceFromScopeAndOptions() {
        val scope = Z_2().apply { replayId = v_2() }
        val baggage = c_2().apply { c = "0.5" }
        val adapter = CallbackAdapter(scope, 0, options())
        // The expected baggage takes the trace id from the scope, the public key from the DSN part
        // before the @, and release and environment from the options. The transaction and sampled
        // keys are present but null.
        adapter.b(ContextBuilder().apply { data = baggage })
        val expected = mapOf(
            "sentry-trace_id" to scope.A().traceId.toString(), "sentry-public_key" to "pubkey", "sentry-release" to "pos@1.2",
            "sentry-environment" to "prod", "sentry-replay_id" to scope.replayId.toString(), "sentry-transaction" to null, "sentry-sampled" to null
        )
        assertEquals(expected, baggage.entries)
        assertNull(baggage.c)
        // A new replay id followed by a second b call must leave the entries unchanged, so b fills
        // the baggage only once.
        scope.replayId = v_2()
        adapter.b(ContextBuilder().apply { data = baggage })
        assertEquals(expected, baggage.entries)
        val withoutReplay = c_2()
        // A scope without a replay id gives no replay entry at all, rather than a null one.
        CallbackAdapter(Z_2(), 0, options()).b(ContextBuilder().apply { data = withoutReplay })
        assertFalse(withoutReplay.entries.containsKey("sentry-replay_id"))
    }

    @Test
    fun c_runsTheProducerIntoTheFuture() {
        val executor = Executors.newSingleThreadExecutor()
        val completer = k_2()
        // c returns Unit at once, and the executor delivers the producer's 42 to the completer.
        assertSame(Unit, CallbackAdapter(executor, { 42 }).c(completer))
        assertEquals(42, completer.c.get(5, TimeUnit.SECONDS))
        val failing = k_2()
        CallbackAdapter(executor, { throw IllegalStateException("no paper") }).c(failing)
        // A throwing producer surfaces as an ExecutionException whose cause keeps the original
        // message.
        val error = runCatching { failing.c.get(5, TimeUnit.SECONDS) }.exceptionOrNull() as ExecutionException
        assertEquals("no paper", error.cause!!.message)
        val ran = AtomicBoolean()
        val cancelled = k_2().apply { c.cancel(false) }
        CallbackAdapter(executor, { ran.set(true) }).c(cancelled)
        // Shutting the executor down and awaiting it ensures queued work has ended before the test
        // checks that an already cancelled completer's producer never ran.
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        assertFalse(ran.get())
    }

    @Test
    fun loadEventMetadata_fillsTheBatchWithOtherUrgenciesAndAddsMetadata() {
        // With a batch size of 3, the DEFAULT rows 1 and 2 leave one slot. That slot is expected
        // to go to the oldest VERY_LOW row, 4, and not to the HIGHEST row 3. Row 6 belongs to
        // another backend and never appears.
        val rows = listOf(1 to "DEFAULT", 2 to "DEFAULT", 3 to "HIGHEST", 4 to "VERY_LOW", 5 to "VERY_LOW")
        rows.forEach { (id, urgency) -> db.execSQL("INSERT INTO events (_id, backend_name, urgency, payload) VALUES (?, 'cct', ?, ?)", arrayOf<Any>(id, urgency, "e$id")) }
        db.execSQL("INSERT INTO events (_id, backend_name, urgency, payload) VALUES (6, 'other', 'DEFAULT', 'e6')")
        // Metadata attaches to events 1 and 4 through event_id; event 2 has none and must come
        // back with an empty map.
        db.execSQL("INSERT INTO event_metadata (event_id, name, value) VALUES (1, 'sdk', '19'), (1, 'net', 'wifi'), (4, 'sdk', '20')")
        val events = CallbackAdapter(store, 0, DeliveryContext("cct", null, Urgency.DEFAULT)).loadEventMetadata(db) as List<*>
        val loaded = events.map { it as StoredEvent }
        assertEquals(listOf(1L, 2L, 4L), loaded.map { it.id })
        assertEquals(listOf(mapOf("sdk" to "19", "net" to "wifi"), emptyMap(), mapOf("sdk" to "20")), loaded.map { it.event.metadata })
        assertEquals(listOf(Urgency.DEFAULT, Urgency.DEFAULT, Urgency.VERY_LOW), loaded.map { it.context.urgency })
    }

    @Test
    fun cleanupEvents_deletesTheGivenEvents() {
        (1..3).forEach { db.execSQL("INSERT INTO events (_id, backend_name, urgency) VALUES (?, 'cct', 'DEFAULT')", arrayOf<Any>(it)) }
        // Kind 0 deletes exactly the listed ids, leaving only row 2.
        CallbackAdapter(EventUploader(store, store), 0, listOf(1L, 3L)).cleanupEvents()
        assertEquals(listOf("2"), query("SELECT _id FROM events"))
        db.close()
        // Even with the database closed, an empty id list must return null without failing.
        assertNull(CallbackAdapter(EventUploader(store, store), 0, emptyList<Long>()).cleanupEvents())
    }

    @Test
    fun cleanupEvents_recordsDroppedCountsPerSourceAndReason() {
        // Kind 1 records each map entry as INVALID_PAYLOD drops; running it twice doubles the
        // counts through the upsert, 2 to 4 and 1 to 2.
        val adapter = CallbackAdapter(EventUploader(store, store), 1, hashMapOf("cct" to 2, "fll" to 1))
        adapter.cleanupEvents()
        adapter.cleanupEvents()
        assertEquals(listOf("cct INVALID_PAYLOD 4", "fll INVALID_PAYLOD 2"), query("SELECT log_source || ' ' || reason || ' ' || count FROM dropped_counts ORDER BY log_source"))
    }

    @Test
    fun e_kind12_givesTheIdWithoutDashes() {
        // Kind 12 returns the id text with its dash removed.
        assertEquals("abcd", CallbackAdapter(null, 12, "ab-cd").e())
        assertEquals("0".repeat(32), CallbackAdapter(null, 12, "0000-0000").e())
    }

    @Test
    fun e_otherKinds_tellWhetherTheScrollingViewClassLoads() {
        assertEquals(false, CallbackAdapter(null, 0, options()).e())
    }

    @Test
    fun emit_handsTheProgressToTheFilesystemPlugin() {
        val plugin = FilesystemPlugin()
        CallbackAdapter(PluginCall(JSObject()), 0, plugin).emit(5, 10)
        assertEquals(listOf(5, 10), listOf(plugin.current, plugin.total))
    }

    @Test
    fun f_readsTheNarrowestNumber() {
        // Each f call reads the next number in its smallest type. 7 fits an Int, 3000000000
        // exceeds the Int maximum 2147483647 and becomes a Long, and 1.5 becomes a Double.
        val adapter = CallbackAdapter(null, 0, B0_2("[7, 3000000000, 1.5]"))
        assertEquals(listOf<Any?>(7, 3000000000L, 1.5), listOf(adapter.f(), adapter.f(), adapter.f()))
    }

    @Test
    fun h_bindsTheTransactionOnlyToAScopeWithout() {
        val transaction = k0_2()
        val scope = Z_2()
        // The first h binds its transaction; a second adapter holding another transaction must
        // leave the first one in place.
        CallbackAdapter(f_2(), 0, transaction).h(scope)
        assertSame(transaction, scope.transaction)
        CallbackAdapter(f_2(), 0, k0_2()).h(scope)
        assertSame(transaction, scope.transaction)
    }

    @Test
    fun i_clearsTheScopeTransactionOnlyForTheSameInstance() {
        val tracer = L2()
        val listener = f_2().apply { e = k0_2() }
        // Kinds 5 and 6 hold the tracer and kind 0 holds a listener's transaction. For each, i
        // with an unrelated instance keeps the scope's transaction, and i with the held instance
        // clears it.
        for ((kind, held) in listOf(5 to tracer, 6 to tracer, 0 to listener.e)) {
            val scope = Z_2().apply { transaction = held }
            val adapter = CallbackAdapter(if (kind == 0) listener else held, kind, scope)
            adapter.i(L2())
            assertSame(held, scope.transaction)
            adapter.i(held)
            assertNull(scope.transaction)
        }
    }
}
