/*
 * Robolectric tests for TaskRunner, a Runnable whose work is chosen by a kind number and two
 * arguments. Each test runs one runner on the test thread over real platform, Capacitor or Sentry
 * objects and checks what changed. Failures that a kind catches are read back through the lines
 * recorded by the options' logger.
 */
package app.hooks

import activity.BackDispatcher
import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobParameters
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.C_2
import androidx.fragment.app.f_2
import androidx.lifecycle.ProcessLifecycleOwner
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.community.safearea.SafeAreaPlugin
import com.getcapacitor.cordova.MockCordovaWebViewImpl.CapacitorEvalBridgeMode
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin
import ee.forgr.capacitor_updater.H_2
import ee.forgr.capacitor_updater.P_2
import ee.forgr.capacitor_updater.o0_2
import executor.OrderedExecutor
import io.sentry.E2
import io.sentry.P2
import io.sentry.android.core.AnrIntegration
import io.sentry.android.core.G_2
import io.sentry.android.core.M_2
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.anr.AnrProfilingIntegration
import io.sentry.android.core.internal.util.q_2
import io.sentry.android.replay.capture.g_2
import io.sentry.android.replay.util.h
import io.sentry.android.replay.util.i_2
import io.sentry.e0_2
import io.sentry.e2_2
import io.sentry.e_2
import io.sentry.ndk.NativeScope
import io.sentry.protocol.I_2
import io.sentry.protocol.c_2
import io.sentry.protocol.v_2
import io.sentry.z1_2
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Date
import lifecycle.ProcessObserver
import listeners.RestoreListener
import org.apache.cordova.I_2 as WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import state.SavedState
import tasks.DeferredTask

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val options = SentryAndroidOptions()
    /**
     * A getter, so each read sees the lines logged so far.
     */
    private val logged get() = options.logger.lines
    /**
     * Shared throwing task used to check how each kind handles a failure.
     */
    private val failing = Runnable { throw IllegalStateException("broken") }

    private fun run(arg1: Any?, kind: Int, arg2: Any?) = TaskRunner(arg1, kind, arg2).run()

    /**
     * The level and texts set here reappear in kind 20's native breadcrumb, and the message
     * reappears as a line in kind 29's file.
     */
    private fun breadcrumb() = e_2().apply { j = e2_2.INFO; e = "Paid"; h_2 = "pos"; f = "user"; g["total"] = 3 }

    @Test
    fun kind0_finishesTheJob() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // onStartJob must return true, and the job must finish only once the main looper has run
        // its queued work.
        assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isJobFinished)
    }

    @Test
    fun kinds1and13_runTasksOneAfterAnotherEvenWhenOneThrows() {
        val started = ArrayDeque<Runnable>()
        // The inner executor only records tasks, so the test decides when each one starts; after
        // three execute calls only the first has been handed on.
        val ordered = OrderedExecutor { started.add(it) }
        val ran = mutableListOf<Int>()
        ordered.execute { ran += 1 }
        ordered.execute(failing)
        ordered.execute { ran += 3 }
        assertEquals(1, started.size)
        // Running each started task must hand on the next one even when the second throws;
        // runCatching swallows that failure.
        while (started.isNotEmpty()) runCatching { started.removeFirst().run() }
        // Kind 13 with the ordered executor must also get its task run, which appends 4.
        run(ordered, 13, Runnable { ran += 4 })
        assertEquals(listOf(1, 3, 4), ran)
    }

    @Test
    fun kind2_restoresTheSavedState() {
        val state = object : SavedState {}
        var restored: SavedState? = null
        // Kind 2 passes the state object itself to restore.
        run(object : RestoreListener { override fun restore(state: SavedState) { restored = state } }, 2, state)
        assertSame(state, restored)
    }

    @Test
    fun kind3_endsTheViewTransitionAndCompletesTheEffect() {
        val container = FrameLayout(app)
        val info = f_2().apply { view = View(app) }
        container.addView(info.view)
        // startViewTransition keeps the removed view attached. Kind 3 must end the transition, so
        // the view loses its parent, and must leave info.b completed.
        container.startViewTransition(info.view)
        container.removeView(info.view)
        run(container, 3, info)
        assertNull(info.view.parent)
        assertTrue(info.b.completed)
    }

    @Test
    fun kind4_registersTheBackDispatcher() {
        // The platform registers app back callbacks only when the application enables them, so
        // this is set before the activity is built.
        app.applicationInfo.setEnableOnBackInvokedCallback(true)
        val activity = Robolectric.buildActivity(C_2::class.java).setup().get()
        val dispatcher = object : BackDispatcher { override fun onBackInvoked() {} }
        run(activity, 4, dispatcher)
        assertTrue(dispatcher in activity.window.decorView.viewRootImpl.onBackInvokedDispatcher.mOnBackInvokedCallbacks.values.flatten())
    }

    @Test
    fun kinds5to9_handOnToThePlugins() {
        val call = PluginCall(JSObject())
        // Kinds 5 to 9 each hand their second argument to the first. The call goes to the
        // safe-area plugin, the web view to the bridge, the delay and task to static updater
        // fields, and the channel name and URL to the updater.
        val safeArea = SafeAreaPlugin().also { run(it, 5, call) }
        val bridge = CapacitorEvalBridgeMode()
        val webView = WebView().also { run(bridge, 6, it) }
        // Kind 7 only stores the failing task; running it here would throw.
        run(1500, 7, failing)
        val updater = CapacitorUpdaterPlugin()
        run(updater, 8, "beta")
        run(updater, 9, URL("https://updates.example/bundle.zip"))
        assertSame(call, safeArea.call)
        assertSame(webView, bridge.webView)
        assertEquals(listOf(1500, failing), listOf(CapacitorUpdaterPlugin.delay, CapacitorUpdaterPlugin.task))
        assertEquals(listOf("beta", "https://updates.example/bundle.zip"), listOf(updater.value, updater.url.toString()))
    }

    @Test
    fun kind10_fillsTheDeltaCacheFromTheBundle() {
        val updater = H_2().apply { f = Robolectric.buildActivity(Activity::class.java).get() }
        val bundle = updater.t("b1")
        // Bundle files, nested ones included, are expected in the cache folder under P_2.b of the
        // file, an underscore and the file name.
        File(bundle, "js").mkdirs()
        val main = File(bundle, "main.js").apply { writeText("main") }
        val vendor = File(bundle, "js/vendor.js").apply { writeText("vendor") }
        val long = File(bundle, "x".repeat(200)).apply { writeText("long") }
        val cache = File(updater.f.cacheDir, "capgo_downloads")
        // A cache entry that already exists must be kept rather than overwritten.
        File(cache, "${P_2.b(vendor)}_vendor.js").apply { parentFile!!.mkdirs(); writeText("kept") }
        run(updater, 10, "b1")
        assertEquals("main", File(cache, "${P_2.b(main)}_main.js").readText())
        assertEquals("kept", File(cache, "${P_2.b(vendor)}_vendor.js").readText())
        // The 200-character name must fail to copy and log one line, while the other files still
        // copy.
        assertEquals(listOf("Delta cache copy failed: ${long.path}"), updater.a_3.lines)
        // A missing bundle, a cache path that is a plain file and a null activity must each skip
        // with its own reason, in that order.
        run(updater, 10, "missing")
        cache.deleteRecursively()
        cache.writeText("not a folder")
        run(updater, 10, "b1")
        updater.f = null
        run(updater, 10, "b1")
        val skips = listOf("bundle dir missing", "cache dir is not a directory", "activity is null").map { "Skip delta cache population: $it" }
        assertEquals(skips, updater.a_3.lines.drop(1))
    }

    @Test
    fun kind11_showsTheChannelDialogAndSwitches() {
        val selector = o0_2().apply { b = Robolectric.buildActivity(Activity::class.java).setup().get() }
        // Kind 11 shows a progress dialog and sets the channel off the test thread. The test
        // therefore polls channel, then idles the main looper, where the dialog is dismissed.
        run(selector, 11, "beta")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Switching to beta", shadowOf(dialog).title)
        assertEquals("Setting channel...", shadowOf(dialog).message)
        while (selector.channel == null) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // With d already true, a failed switch must reset d to false and log exactly one error
        // line.
        val broken = o0_2().apply { d = true }
        run(broken, 11, "beta")
        assertFalse(broken.d)
        assertTrue(broken.e.lines.single().startsWith("Error selecting channel: "))
    }

    @Test
    fun kind12_showsTheDownloadMessage() {
        val dialog = AlertDialog.Builder(app).create()
        // Kind 12 puts the version into the dialog's message.
        run(dialog, 12, "1.2.0")
        assertEquals("Downloading update 1.2.0...", shadowOf(dialog).message)
    }

    @Test
    fun kind14_closesTheTransportWithTheShutdownTimeout() {
        val transport = e0_2()
        // Kind 14 closes the transport with the options' shutdown timeout.
        run(z1_2(options), 14, transport)
        assertEquals(options.shutdownTimeoutMillis, transport.closedWithTimeout)
    }

    @Test
    fun kind15_registersTheAnrWatchdogUnlessClosed() {
        val integration = AnrIntegration()
        // Kind 15 stores the options and releases d afterwards; when c is already true, it stores
        // nothing.
        run(integration, 15, options)
        assertSame(options, integration.options)
        assertFalse(integration.d.isLocked)
        val closed = AnrIntegration().apply { c = true }
        run(closed, 15, options)
        assertNull(closed.options)
        // This override unlocks d itself before throwing, so the runner's own unlock fails. The
        // original error must surface with that IllegalMonitorStateException attached as
        // suppressed.
        val breaking = object : AnrIntegration() {
            override fun c(options: SentryAndroidOptions) {
                d.unlock()
                throw IllegalStateException("watchdog")
            }
        }
        val error = runCatching { run(breaking, 15, options) }.exceptionOrNull()!!
        assertEquals("watchdog", error.message)
        assertTrue(error.suppressed.single() is IllegalMonitorStateException)
    }

    @Test
    fun kind16_handsTheLoggerOn() {
        val integration = G_2()
        // Kind 16 hands the logger itself to the integration.
        run(integration, 16, options.logger)
        assertSame(options.logger, integration.logger)
    }

    @Test
    fun kind17_addsTheProcessObserver() {
        val observer = object : ProcessObserver {}
        // Kind 17 adds a non-null observer and ignores null, so exactly one observer is
        // registered.
        run(null, 17, observer)
        run(null, 17, null)
        assertEquals(listOf<Any>(observer), ProcessLifecycleOwner.j.g.observers)
    }

    @Test
    fun kind18_closesTheProfileManagerAndLogsAFailure() {
        val manager = io.sentry.android.core.anr.d_2()
        val integration = AnrProfilingIntegration()
        run(integration, 18, manager)
        // A close that throws must be caught and logged as a warning, not rethrown.
        run(integration, 18, object : io.sentry.android.core.anr.d_2() { override fun close() = throw IOException("disk") })
        assertTrue(manager.closed)
        assertEquals(listOf("WARNING Failed to close AnrProfileManager"), integration.j.lines)
    }

    @Test
    fun kind19_takesTheChoreographerOrLogs() {
        val collector = q_2()
        val logger = M_2()
        // On the main thread kind 19 takes the Choreographer. A thread without a Looper cannot get
        // one, so the second call must keep the earlier instance and log an error.
        run(collector, 19, logger)
        assertSame(Choreographer.getInstance(), collector.k)
        Thread { run(collector, 19, logger) }.apply { start(); join() }
        assertSame(Choreographer.getInstance(), collector.k)
        assertTrue(logger.lines.single().startsWith("ERROR Error retrieving Choreographer instance."))
    }

    @Test
    fun kind20_addsTheBreadcrumbToTheNativeScope() {
        val crumb = breadcrumb()
        // Kind 20 passes six values to the native scope: the INFO level as info, the three texts
        // from the fixture, the DateUtil timestamp of the breadcrumb's date, and the data as JSON.
        run(io.sentry.android.ndk.d_2(options), 20, crumb)
        assertEquals(listOf("info", "Paid", "pos", "user", time.DateUtil.toTimestamp(crumb.b()), "{\"total\":3}"), NativeScope.breadcrumb.toList())
        // A null key makes the data unserializable, so the sixth value must be null and one error
        // must be logged.
        crumb.g[null] = 1
        run(io.sentry.android.ndk.d_2(options), 20, crumb)
        assertNull(NativeScope.breadcrumb[5])
        assertTrue(logged.single().startsWith("ERROR Breadcrumb data is not serializable."))
    }

    @Test
    fun kind21_setsOrRemovesTheNativeUser() {
        // Kind 21 copies four user values to the native scope; a null user removes them.
        run(null, 21, I_2().apply { c = "7"; b = "a@b.example"; e = "::1"; d = "ann" })
        assertEquals(listOf("7", "a@b.example", "::1", "ann"), NativeScope.user.toList())
        run(null, 21, null)
        assertNull(NativeScope.user)
    }

    @Test
    fun kind22_setsTheNativeTrace() {
        val trace = P2(v_2(), "53995c3f42cd8ad8")
        // Kind 22 passes the text of the trace id and the second value unchanged.
        run(null, 22, trace)
        assertEquals(listOf(trace.b.toString(), "53995c3f42cd8ad8"), NativeScope.trace.toList())
    }

    @Test
    fun kind23_deletesTheReplayFolder() {
        val folder = File(app.cacheDir, "replay/r1").apply { mkdirs(); resolve("1.mp4").writeText("frames") }
        val strategy = g_2()
        // Kind 23 deletes the folder together with its file and resets the segment to -1.
        run(folder, 23, strategy)
        assertFalse(folder.exists())
        assertEquals(-1, strategy.segment)
    }

    @Test
    fun kind24_masksAndRecordsTheScreenshot() {
        val strategy = io.sentry.android.replay.screenshot.d_2().apply {
            f = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
            b = options
            g = lazy { Matrix() }
            j.set(true)
        }
        val hierarchy = io.sentry.android.replay.viewhierarchy.f_2()
        // The three-argument constructor takes the strategy, hierarchy and view. The hierarchy
        // must reach masking, the bitmap must be recorded, and the flags h_2 and j must end true
        // and false.
        TaskRunner(strategy, hierarchy, View(app)).run()
        assertSame(hierarchy, strategy.i.masked[1])
        assertSame(strategy.f, strategy.a_3.recorded)
        assertEquals(listOf(true, false), listOf(strategy.h_2.get(), strategy.j.get()))
    }

    @Test
    fun kinds25and26_runTheTaskAndLogAFailure() {
        var ran = 0
        // Kind 25 runs a DeferredTask and kind 26 runs a Runnable. Each catches a failure and logs
        // it with the task's name and the exception, so only the two working tasks add to the
        // count.
        run(object : DeferredTask { override fun run() { ran++ } }, 25, options)
        run(object : DeferredTask { override fun run() = failing.run() }, 25, options)
        run(Runnable { ran++ }, 26, h(options))
        run(i_2("segment", failing), 26, h(options))
        assertEquals(2, ran)
        val failures = listOf("ReplayIntegration.finalize_previous_replay", "segment").map { "ERROR Failed to execute task $it: java.lang.IllegalStateException: broken" }
        assertEquals(failures, logged)
    }

    @Test
    fun kinds27to29_keepTheScopeInCacheFiles() {
        val folder = File(app.cacheDir, "scope")
        val cache = io.sentry.cache.g_2(options, folder)
        // Kinds 27 to 29 write the user, the contexts and each breadcrumb to their own files;
        // breadcrumbs are appended one message per line.
        run(cache, 27, I_2().apply { c = "7" })
        run(cache, 28, c_2().apply { put("device", "pos") })
        run(cache, 29, breadcrumb())
        run(cache, 29, breadcrumb())
        assertEquals("7", org.json.JSONObject(File(folder, "user.json").readText()).getString("c"))
        assertEquals("{\"device\":\"pos\"}", File(folder, "contexts.json").readText())
        assertEquals("Paid\nPaid\n", File(folder, "breadcrumbs.json").readText())
        // A null user deletes user.json.
        run(cache, 27, null)
        assertFalse(File(folder, "user.json").exists())
        // Turning breadcrumbs.json into a folder makes the append fail, which must be logged
        // rather than thrown.
        File(folder, "breadcrumbs.json").apply { delete(); mkdir() }
        run(cache, 29, breadcrumb())
        assertTrue(logged.single().startsWith("ERROR Failed to add breadcrumb to file queue"))
    }
}
