/*
 * Runs one of many small tasks as a `Runnable`, chosen by `kind`, with `arg1` and `arg2` cast to
 * the types that branch needs. A mismatched pair fails with `ClassCastException` only when `run`
 * is called. The branches finish jobs and view transitions, drain ordered executors, call plugin
 * helpers, fill an update cache, and push breadcrumbs, users and trace ids to native code. Others
 * write scope data to a disk cache and run replay work. Several branches catch failures and log
 * them, so a failing task does not escape `run`.
 */
package app.hooks

import tasks.DeferredTask

import executor.OrderedExecutor

import android.app.AlertDialog
import android.app.job.JobParameters
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.C_2
import androidx.lifecycle.ProcessLifecycleOwner

import activity.BackDispatcher

import com.getcapacitor.PluginCall
import com.getcapacitor.community.safearea.SafeAreaPlugin
import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService

import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin
import ee.forgr.capacitor_updater.H_2
import ee.forgr.capacitor_updater.P_2
import ee.forgr.capacitor_updater.i0_2
import ee.forgr.capacitor_updater.o0_2

import io.sentry.E2
import io.sentry.ILogger
import io.sentry.P2
import io.sentry.android.core.AnrIntegration
import io.sentry.android.core.G_2
import io.sentry.android.core.M_2
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.anr.AnrProfilingIntegration
import io.sentry.android.core.internal.util.q_2
import io.sentry.e0_2
import io.sentry.e2_2
import io.sentry.ndk.NativeScope
import io.sentry.z1_2

import java.io.File
import java.io.IOException
import java.net.URL
import java.util.ArrayList
import java.util.Locale

import lifecycle.ProcessObserver
import listeners.RestoreListener

import org.apache.cordova.I_2

import state.SavedState
import time.DateUtil

/**
 * Runs one of several small tasks. [kind] selects the task; [arg1] and [arg2]
 * hold the values it works on.
 */
class TaskRunner(val arg1: Any?, val kind: Int, val arg2: Any?) : Runnable {

    /** Creates the screenshot masking task; [decorView] is not stored. */
    constructor(strategy: io.sentry.android.replay.screenshot.d_2, hierarchy: io.sentry.android.replay.viewhierarchy.f_2, decorView: View)
        : this(strategy, 24, hierarchy)

    /**
     * Kinds 0 through 28 each have a branch. Any other value falls through to the breadcrumb-queue
     * branch at the end.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val service = arg1 as JobInfoSchedulerService
                service.jobFinished(arg2 as JobParameters, false)
            }
            // The `finally` calls `scheduleNext` even if the command throws, so the ordered
            // executor still moves on to its next command. Kind 13 does the same with the
            // arguments in the other order.
            1 -> {
                val command = arg1 as Runnable
                val executor = arg2 as OrderedExecutor
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            2 -> {
                val onRestoreStateListener = arg1 as RestoreListener
                onRestoreStateListener.restore(arg2 as SavedState)
            }
            3 -> {
                val viewGroup = arg1 as ViewGroup
                val animationInfo = arg2 as androidx.fragment.app.f_2
                // Ends the view transition before completing the effect.
                viewGroup.endViewTransition(animationInfo.view)
                val effect = animationInfo.b
                effect.complete()
            }
            4 -> {
                val host = arg1 as C_2
                val onBackInvokedCallback = arg2 as BackDispatcher
                host.addObserverForBackInvoker(onBackInvokedCallback)
            }
            5 -> {
                val safeAreaPlugin = arg1 as SafeAreaPlugin
                val pluginCall = arg2 as PluginCall
                SafeAreaPlugin.c(safeAreaPlugin, pluginCall)
            }
            6 -> {
                val cordovaBridge = arg1 as MockCordovaWebViewImpl.CapacitorEvalBridgeMode
                val webView = arg2 as I_2
                MockCordovaWebViewImpl.CapacitorEvalBridgeMode.a(cordovaBridge, webView)
            }
            7 -> {
                val number = arg1 as Number
                val runnable = arg2 as Runnable
                CapacitorUpdaterPlugin.C(number, runnable)
            }
            8 -> {
                val plugin = arg1 as CapacitorUpdaterPlugin
                val value = arg2 as String
                CapacitorUpdaterPlugin.m(plugin, value)
            }
            9 -> {
                val updaterPlugin = arg1 as CapacitorUpdaterPlugin
                val url = arg2 as URL
                CapacitorUpdaterPlugin.q(updaterPlugin, url)
            }
            // Copies each bundle file into `capgo_downloads` under `<hash>_<name>`. For example,
            // `main.js` with hash `ab12` becomes `ab12_main.js`. Files with an empty hash or an
            // existing cache entry are skipped, and a failed copy is logged while the loop
            // continues with the next file.
            10 -> {
                val updater = arg1 as H_2
                val bundleId = arg2 as String
                val activity = updater.f
                val logger = updater.a_3
                if (activity == null) {
                    logger.a("Skip delta cache population: activity is null")
                } else {
                    val bundleDir = updater.t(bundleId)
                    if (!bundleDir.exists()) {
                        logger.a("Skip delta cache population: bundle dir missing")
                    } else {
                        val cacheDir = File(updater.f.cacheDir, "capgo_downloads")
                        // A plain file with the cache directory's name blocks population.
                        // Otherwise the directory is used if present or created, and a failed
                        // create is logged.
                        if (cacheDir.exists() && !cacheDir.isDirectory) {
                            logger.a("Skip delta cache population: cache dir is not a directory")
                        } else if (cacheDir.exists() || cacheDir.mkdirs()) {
                            val files = ArrayList<File>()
                            updater.h(bundleDir, files)
                            for (file in files) {
                                val hash = P_2.b(file)
                                if (hash.isEmpty()) continue
                                val cacheEntry = File(cacheDir, hash + "_" + file.name)
                                if (cacheEntry.exists()) continue
                                try {
                                    H_2.i(file, cacheEntry)
                                } catch (exception: IOException) {
                                    logger.a("Delta cache copy failed: ${file.path}")
                                }
                            }
                        } else {
                            logger.a("Skip delta cache population: failed to create cache dir")
                        }
                    }
                }
            }
            // Shows a non-cancelable dialog with an indeterminate spinner, then starts a thread
            // with `i0_2` given the channel and dialog. If building or showing the dialog throws,
            // the error is logged and `d` is set to false.
            11 -> {
                val channelSelector = arg1 as o0_2
                val channel = arg2 as String
                val activity = channelSelector.b
                try {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Switching to ${channel}")
                    builder.setMessage("Setting channel...")
                    builder.setCancelable(false)
                    val progressBar = ProgressBar(activity)
                    progressBar.isIndeterminate = true
                    val padding = channelSelector.a(20)
                    progressBar.setPadding(padding, padding, padding, padding)
                    builder.setView(progressBar)
                    val dialog = builder.create()
                    dialog.show()
                    Thread(i0_2(channelSelector, channel, dialog)).start()
                } catch (exception: Exception) {
                    val message = "Error selecting channel: ${exception.message}"
                    channelSelector.e.b(message)
                    channelSelector.d = false
                }
            }
            12 -> {
                val alertDialog = arg1 as AlertDialog
                val version = arg2 as String?
                val message = "Downloading update $version..."
                alertDialog.setMessage(message)
            }
            13 -> {
                val executor = arg1 as OrderedExecutor
                val command = arg2 as Runnable
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            14 -> {
                val hub = arg1 as z1_2
                val transport = arg2 as e0_2
                // Passes the shutdown timeout from the hub's options to the transport's `d`.
                val shutdownTimeoutMillis = hub.n().getShutdownTimeoutMillis()
                transport.d(shutdownTimeoutMillis)
            }
            15 -> {
                val anrIntegration = arg1 as AnrIntegration
                val options = arg2 as SentryAndroidOptions
                // The token is closed on both paths. When `c(options)` throws, a failure to close
                // is attached to the original error as suppressed, and the original error is
                // rethrown.
                val token = anrIntegration.d.a()
                try {
                    // `c(options)` runs only while the integration's `c` flag is false.
                    if (!anrIntegration.c) {
                        anrIntegration.c(options)
                    }
                } catch (throwable: Throwable) {
                    try {
                        token.close()
                    } catch (closeError: Throwable) {
                        throwable.addSuppressed(closeError)
                    }
                    throw throwable
                }
                token.close()
            }
            16 -> {
                val lifecycleIntegration = arg1 as G_2
                val logger = arg2 as ILogger
                lifecycleIntegration.f(logger)
            }
            17 -> {
                // A null observer is skipped, so nothing is registered with the process lifecycle.
                val observer = arg2 as ProcessObserver?
                if (observer != null) {
                    ProcessLifecycleOwner.j.g.b(observer)
                }
            }
            18 -> {
                val anrProfilingIntegration = arg1 as AnrProfilingIntegration
                val profileManager = arg2 as io.sentry.android.core.anr.d_2?
                if (profileManager != null) {
                    try {
                        profileManager.close()
                    } catch (exception: IOException) {
                        anrProfilingIntegration.j.j(e2_2.WARNING, "Failed to close AnrProfileManager")
                    }
                }
            }
            19 -> {
                val frameCollector = arg1 as q_2
                val logger = arg2 as M_2
                // If `getInstance` throws, the error is logged and `k` keeps its previous value.
                try {
                    frameCollector.k = Choreographer.getInstance()
                } catch (throwable: Throwable) {
                    logger.f(e2_2.ERROR, "Error retrieving Choreographer instance. Slow and frozen frames will not be reported.", throwable)
                }
            }
            20 -> {
                val scopeObserver = arg1 as io.sentry.android.ndk.d_2
                val options = scopeObserver.a
                val breadcrumb = arg2 as io.sentry.e_2
                val level = breadcrumb.j
                // The level name is lowercased with `Locale.ROOT`, so `WARNING` becomes `warning`.
                // A missing level is passed as null.
                val levelName = if (level != null) level.name.lowercase(Locale.ROOT) else null
                val timestamp = DateUtil.toTimestamp(breadcrumb.b())
                var data: String? = null
                // Data is serialized only when the map is non-empty. If serialization fails, the
                // breadcrumb is still sent with null data.
                try {
                    val map = breadcrumb.g
                    if (!map.isEmpty()) {
                        data = options.serializer.d(map)
                    }
                } catch (throwable: Throwable) {
                    options.logger.e(e2_2.ERROR, throwable, "Breadcrumb data is not serializable.")
                }
                val message = breadcrumb.e
                val category = breadcrumb.h_2
                val type = breadcrumb.f
                NativeScope.nativeAddBreadcrumb(levelName, message, category, type, timestamp, data)
            }
            21 -> {
                val user = arg2 as io.sentry.protocol.I_2?
                if (user == null) {
                    NativeScope.nativeRemoveUser()
                } else {
                    val id = user.c
                    val email = user.b
                    val ipAddress = user.e
                    val username = user.d
                    NativeScope.nativeSetUser(id, email, ipAddress, username)
                }
            }
            22 -> {
                val traceContext = arg2 as P2
                // Both ids are passed to native code in their string form.
                val traceId = traceContext.b.toString()
                val spanId = traceContext.c.toString()
                NativeScope.nativeSetTrace(traceId, spanId)
            }
            23 -> {
                val replayFolder = arg1 as File
                val captureStrategy = arg2 as io.sentry.android.replay.capture.g_2
                // Calls `a_2.e` on the folder before calling `k(-1)` on the capture strategy.
                io.sentry.config.a_2.e(replayFolder)
                captureStrategy.k(-1)
            }
            24 -> {
                val strategy = arg1 as io.sentry.android.replay.screenshot.d_2
                val hierarchy = arg2 as io.sentry.android.replay.viewhierarchy.f_2
                // Skips masking once the strategy's closed flag is set or its bitmap is recycled.
                // Otherwise it masks the bitmap with the hierarchy and matrix and passes the
                // bitmap on. It then sets `h` to true and `j` to false.
                if (strategy.k.get() || strategy.f.isRecycled()) {
                    strategy.b.getLogger().j(e2_2.DEBUG, "PixelCopyStrategy is closed, skipping masking")
                } else {
                    val bitmap = strategy.f
                    val matrix = strategy.g.value
                    strategy.i.c(bitmap, hierarchy, matrix)
                    strategy.b.getReplayController()
                    strategy.a_3.y(bitmap)
                    strategy.h_2.set(true)
                    strategy.j.set(false)
                }
            }
            25 -> {
                val finalizeTask = arg1 as DeferredTask
                // Logs a failure of the deferred task instead of letting it leave `run`.
                try {
                    finalizeTask.run()
                } catch (throwable: Throwable) {
                    (arg2 as E2).getLogger().f(e2_2.ERROR, "Failed to execute task ReplayIntegration.finalize_previous_replay", throwable)
                }
            }
            26 -> {
                val task = arg1 as Runnable
                // Logs a failing task with its name when it is an `i_2`, or with an empty name
                // otherwise.
                try {
                    task.run()
                } catch (throwable: Throwable) {
                    val executor = arg2 as io.sentry.android.replay.util.h
                    val logger = executor.c.getLogger()
                    val taskName = if (task is io.sentry.android.replay.util.i_2) task.b else ""
                    logger.f(e2_2.ERROR, "Failed to execute task $taskName", throwable)
                }
            }
            27 -> {
                val cache = arg1 as io.sentry.cache.g_2
                val user = arg2 as io.sentry.protocol.I_2?
                if (user == null) {
                    cache.i("user.json")
                } else {
                    cache.n(user, "user.json")
                }
            }
            28 -> {
                val cache = arg1 as io.sentry.cache.g_2
                val contexts = arg2 as io.sentry.protocol.c_2
                // Writes the contexts object to `contexts.json` through the same cache.
                cache.n(contexts, "contexts.json")
            }
            else -> {
                // Appends the breadcrumb to the cache's queue. An `IOException` is logged at error
                // level and not rethrown.
                val breadcrumb = arg2 as io.sentry.e_2
                val cache = arg1 as io.sentry.cache.g_2
                try {
                    cache.b.a().h(breadcrumb)
                } catch (exception: IOException) {
                    cache.a.getLogger().f(e2_2.ERROR, "Failed to add breadcrumb to file queue", exception)
                }
            }
        }
    }
}
