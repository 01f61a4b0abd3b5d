/*
 * Runs the compile, routing and verify steps of a configuration in ConfigValidationService, which
 * is reached by binding to it. Each public method builds a request whose "action" field names the
 * step, and reads fields from the JSON reply. run records timing and the outcome in the journal.
 * runValidation writes the request into its own job directory, binds the service, and sends it
 * only the job id. It then blocks the calling thread on a latch until a reply or a connection
 * failure, and reads result.json. Because replies and binding callbacks arrive on the main looper,
 * callers must be on another thread.
 */
package net.zalsarex.mihomo_vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal object CandidateValidator {
    /**
     * How long runValidation blocks on the reply latch before it fails with "validation_timeout".
     */
    const val WAIT_SECONDS = 120L
    const val WATCHDOG_MS = 110_000L

    private const val JOBS = "validation-jobs"
    /**
     * A job directory last modified more than this long ago (300,000 ms, five minutes) is deleted
     * by purgeStale.
     */
    private const val STALE_MS = 300_000L

    /**
     * If the jobs directory does not exist, listFiles returns null and the call chain does
     * nothing. The comparison is strict, so a directory exactly 300,000 ms old is kept and one
     * 300,001 ms old is removed.
     */
    fun purgeStale(context: Context, now: Long = System.currentTimeMillis()) {
        context.filesDir.resolve(JOBS).listFiles()
            ?.filter { now - it.lastModified() > STALE_MS }
            ?.forEach { it.deleteRecursively() }
    }

    fun compile(
        context: Context,
        source: String,
        pins: String,
    ): PreparedConfig {
        val response = run(
            context,
            JSONObject()
                .put("action", "compile")
                .put("source", source)
                .put("pins", pins),
        )
        // getString and getLong throw JSONException if the service's result lacks a field, so a
        // partial result fails the whole compile.
        return PreparedConfig(
            working = response.getString("working"),
            nodes = response.getLong("nodes"),
            changes = response.getString("changes"),
            groups = response.getString("groups"),
        )
    }

    fun routing(
        context: Context,
        working: String,
        geo: String,
        settings: RoutingSettings,
    ): String {
        // Returns the service's rewritten "working" configuration built from the given one, the
        // geo data and the routing settings.
        return run(
            context,
            JSONObject()
                .put("action", "routing")
                .put("working", working)
                .put("geo", geo)
                .put("mode", settings.mode)
                .put("rules", settings.rulesJson())
                .put("dns", settings.dnsJson()),
        ).getString("working")
    }

    fun verify(
        context: Context,
        kind: String,
        behavior: String,
        format: String,
        path: String,
    ): Long {
        // Returns the "count" field the service reports for the checked file.
        return run(
            context,
            JSONObject()
                .put("action", "verify")
                .put("kind", kind)
                .put("behavior", behavior)
                .put("format", format)
                .put("path", path),
        ).getLong("count")
    }

    /**
     * Both success and failure are journaled with a duration in milliseconds taken from nanoTime.
     * On failure the exception is rethrown unchanged, so its message (for example
     * "validation_timeout") reaches the caller.
     */
    private fun run(context: Context, request: JSONObject): JSONObject {
        // Blocking the main thread here would stop the reply handler and binding callbacks from
        // running, so the latch could only end by timeout. Rejecting the call up front also skips
        // the journal entries.
        if (Looper.myLooper() == Looper.getMainLooper()) error("invalid_command")
        VpnRuntime.initializeDiagnostics(context)
        val started = System.nanoTime()
        VpnRuntime.journal.operation("validation", "started")
        try {
            return runValidation(context, request).also {
                VpnRuntime.journal.operation(
                    "validation",
                    "succeeded",
                    durationMs = (System.nanoTime() - started) / 1_000_000,
                )
            }
        } catch (e: Exception) {
            VpnRuntime.journal.operation(
                "validation",
                "failed",
                e.message.orEmpty(),
                durationMs = (System.nanoTime() - started) / 1_000_000,
            )
            throw e
        }
    }

    private fun runValidation(context: Context, request: JSONObject): JSONObject {
        if (Looper.myLooper() == Looper.getMainLooper()) error("invalid_command")
        // Purging first stops abandoned jobs from piling up. The new job directory is created
        // afterwards, so it is never caught by this purge.
        purgeStale(context)
        // A random id gives every call its own directory, so concurrent validations never share
        // request or result files.
        val id = UUID.randomUUID().toString()
        val job = context.filesDir.resolve("$JOBS/$id").apply { mkdirs() }
        // The request has to be on disk before binding, because the service is only sent the id.
        job.resolve("request.json").writeText(request.toString(), Charsets.UTF_8)
        val done = CountDownLatch(1)
        // Set by main-thread callbacks and read after await. The latch makes writes made before
        // countDown visible once await returns.
        var failure: String? = null
        // Any reply ends the wait. A missing "error" string leaves failure null, which is treated
        // as success.
        val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
            failure = message.data.getString("error")
            done.countDown()
            true
        })
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                try {
                    // Message code 1 asks the service to validate the staged job.
                    Messenger(binder).send(
                        Message.obtain(null, 1).apply {
                            data = Bundle().apply { putString("id", id) }
                            replyTo = replies
                        },
                    )
                } catch (_: RemoteException) {
                    // If the send itself fails, no reply will ever come, so the wait is ended
                    // here.
                    failure = "validation_failed"
                    done.countDown()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // These three callbacks each end the wait with a failure. Extra countDown calls
                // after the first have no effect, since the count stays at zero.
                failure = "validation_failed"
                done.countDown()
            }

            override fun onBindingDied(name: ComponentName) {
                failure = "validation_failed"
                done.countDown()
            }

            override fun onNullBinding(name: ComponentName) {
                failure = "validation_failed"
                done.countDown()
            }
        }
        // Tracks whether unbindService is needed. Calling it for a binding that never succeeded is
        // avoided.
        var bound = false
        try {
            bound = context.bindService(
                Intent(context, ConfigValidationService::class.java),
                connection,
                Context.BIND_AUTO_CREATE,
            )
            // When bindService returns false, no connection callbacks will arrive, so waiting
            // would only run into the timeout.
            if (!bound) {
                error("validation_failed")
            }
            if (!done.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
                error("validation_timeout")
            }
            // The service's error string becomes the exception message that run logs and rethrows.
            failure?.let { error(it) }
            // result.json is written by the service. It is read here, before the finally block
            // deletes the job directory.
            return JSONObject(job.resolve("result.json").readText())
        } finally {
            if (bound) {
                context.unbindService(connection)
            }
            // The job directory is removed on every path, whether success, failure or timeout.
            // purgeStale only handles directories left behind when this never runs.
            job.deleteRecursively()
        }
    }
}
