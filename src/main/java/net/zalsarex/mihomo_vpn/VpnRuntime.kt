/*
 * Holds process-wide VPN state: separate single-thread executors, the session machine, the
 * diagnostic journal and the observers of session changes. Each session change is written to the
 * journal first and then posted to observers on the main thread, and observe also sends the
 * current snapshot at once. start launches the service only for a still-current token, and stop
 * either asks a running service to stop or marks the machine stopped itself when no launch is
 * pending.
 */
package net.zalsarex.mihomo_vpn

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import net.zalsarex.mihomocore.Mihomocore
import unnamed.SessionObserver

object VpnRuntime {
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    val network: ExecutorService = Executors.newSingleThreadExecutor()
    val diagnosticNetwork: ExecutorService = Executors.newSingleThreadExecutor()
    val settings: ExecutorService = Executors.newSingleThreadExecutor()
    val diagnosticBusy = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    private val observers = CopyOnWriteArraySet<SessionObserver>()
    val journal = DiagnosticJournal()
    val machine = SessionMachine { session ->
        journal.session(session)
        main.post {
            for (observer in observers) observer.onSession(session)
        }
    }
    @Volatile var service: MihomoVpnService? = null
    @Volatile private var diagnosticsAttached = false

    @Synchronized
    fun initializeDiagnostics(context: Context) {
        // The check runs under the lock, so file persistence is attached to the journal only once
        // per process.
        if (diagnosticsAttached) return
        journal.attach(FileJournalPersistence(context.noBackupFilesDir))
        diagnosticsAttached = true
    }

    fun observe(observer: SessionObserver) {
        // Registration is allowed only on the main thread, so the immediate snapshot and later
        // posted updates reach observers on the same thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        observers.add(observer)
        observer.onSession(machine.snapshot())
    }

    fun unobserve(observer: SessionObserver) {
        observers.remove(observer)
    }

    fun fetcher(context: Context): SubscriptionFetcher {
        initializeDiagnostics(context)
        return SubscriptionFetcher(
            userAgent = { ClientIdentity.INSTANCE.userAgent(context) },
            trace = journal::operation
        )
    }

    @Volatile var launchPending = false

    fun initialize(context: Context) {
        initializeDiagnostics(context)
        Mihomocore.initialize(context.filesDir.resolve("mihomo").absolutePath)
    }

    fun start(context: Context, token: Long, profileId: String) {
        if (!machine.isCurrent(token)) return
        val intent = Intent(context, MihomoVpnService::class.java)
            .setAction("net.zalsarex.vpn.START")
            .putExtra("token", token)
            .putExtra("profileId", profileId)
        // Set before launching, so a stop that finds no service yet does not mark the session
        // stopped while a launch is under way.
        launchPending = true
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (_: Exception) {
            launchPending = false
            machine.fail(token, "service_start_failed")
            // When the machine no longer wants to be connected, the stop is recorded here against
            // its current generation, because no service is running to report it.
            if (!machine.desiredConnected) machine.stopped(machine.generation)
        }
    }

    fun stop(reason: String = UUID.randomUUID().toString(), failure: String = "") {
        // A null token from machine.stop ends the call without touching the core or the service.
        val token = machine.stop(reason, failure) ?: return
        Mihomocore.denySockets()
        val current = service
        if (current != null) {
            current.requestStop(token)
            return
        }
        if (!launchPending) machine.stopped(token)
    }
}
