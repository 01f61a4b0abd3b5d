package net.zalsarex.mihomo_vpn

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/** The periodic work: due subscription updates, then the refresh of every pinned resource. */
class ResourceWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        val resources = ResourceStore(applicationContext)
        val store = ConfigStore(applicationContext, resources = resources)
        val updates = ProfileUpdates(applicationContext, resources, System::currentTimeMillis)
        try {
            SubscriptionScheduler.runDue(applicationContext, resources = resources, isCancelled = { isStopped })
            for (spec in onWorker { store.resourceSpecs() }) {
                if (isStopped) return Result.retry()
                // A failure is recorded by the store; the other resources still refresh.
                runCatching { resources.obtain(spec, false) }
            }
            for (id in onWorker { store.profileIds() }) {
                if (isStopped) return Result.retry()
                try {
                    // The ticket is taken with the candidate, so a change of the profile meanwhile cancels the apply.
                    val (pending, ticket, routing) = onWorker {
                        store.resourceCandidate(id)?.let { Triple(it, store.updateTicket(id), store.routing(id)) }
                    } ?: continue
                    val (source, resolved) = pending
                    val candidate = updates.compile(source, resolved, routing)
                    onWorker { store.applyResources(ticket, source, resolved, candidate) }
                } catch (error: Exception) {
                    // As for subscriptions, a superseded or busy run is no failure; the next run retries it.
                    if (error.message !in setOf("cancelled", "vpn_busy")) {
                        onWorker { store.recordResourceFailure(id, error.message) }
                    }
                }
            }
            onWorker { store.collectGarbage() }
        } catch (_: Exception) {
            return Result.retry()
        }
        return Result.success()
    }

    // Store work serializes with the plugin's on the worker thread; its failure is rethrown as it was.
    private fun <T> onWorker(block: () -> T): T =
        try {
            VpnRuntime.worker.submit(Callable(block)).get()
        } catch (error: ExecutionException) {
            throw error.cause ?: error
        }

    companion object {
        const val NAME = "zalsarex-resources"

        /** Subscription intervals and retry delays start at one hour: the work runs hourly while online. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(ResourceWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
