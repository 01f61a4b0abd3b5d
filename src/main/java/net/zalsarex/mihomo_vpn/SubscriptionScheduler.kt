/*
 * Runs subscription updates one at a time. Ids are read on the worker executor after the core is
 * initialized, then each id goes to ProfileUpdates.ifDue on the network executor while the calling
 * thread blocks on the result. Cancellation or interruption ends the loop early, and any error
 * other than cancelled or vpn_busy marks that id as failed.
 */
package net.zalsarex.mihomo_vpn

import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

object SubscriptionScheduler {
    // Returns the ids of subscriptions whose update failed.
    fun runDue(
        context: Context,
        fetcher: SubscriptionFetcher = VpnRuntime.fetcher(context),
        resources: ResourceStore = ResourceStore(context),
        isCancelled: () -> Boolean = { false },
        now: () -> Long = System::currentTimeMillis
    ): List<String> {
        val ids = VpnRuntime.worker.submit<List<String>> {
            VpnRuntime.initialize(context)
            ConfigStore(context, resources = resources).subscriptionIds()
        }.get()
        val failed = ArrayList<String>()
        val updates = ProfileUpdates(context, resources, now)
        for (id in ids) {
            if (isCancelled() || Thread.currentThread().isInterrupted) break
            val update = VpnRuntime.network.submit(Callable {
                updates.ifDue(id, fetcher, isCancelled)
            })
            try {
                update.get()
            } catch (_: InterruptedException) {
                // Cancels the running update and restores the interrupt flag, so the caller still
                // sees the interruption after the loop breaks.
                update.cancel(true)
                Thread.currentThread().interrupt()
                break
            } catch (error: ExecutionException) {
                if (error.cause?.message !in setOf("cancelled", "vpn_busy")) failed.add(id)
            }
        }
        return failed
    }
}
