package net.zalsarex.mihomo_vpn

import android.content.Context
import org.json.JSONObject
import unnamed.Cancellation

/** One update of one subscription, scheduled or manual, and the candidates that imports and updates share. */
class ProfileUpdates(
    private val context: Context,
    private val resources: ResourceStore,
    private val now: () -> Long,
) {
    /** The scheduled form: null when the subscription is not due (nothing is done then). */
    fun ifDue(id: String, fetcher: SubscriptionFetcher, isCancelled: () -> Boolean): Map<String, Any>? =
        run(id, fetcher, true, isCancelled)

    /** The manual form (updateSubscription): a busy VPN fails it with vpn_busy. */
    fun update(id: String, fetcher: SubscriptionFetcher = VpnRuntime.fetcher(context)): Map<String, Any> =
        run(id, fetcher, false) { false }!!

    private fun run(
        id: String,
        fetcher: SubscriptionFetcher,
        scheduled: Boolean,
        isCancelled: () -> Boolean,
    ): Map<String, Any>? {
        val store = ConfigStore(context, now, resources)
        val ticket = store.beginSubscriptionUpdate(id, scheduled) ?: return null
        try {
            val (url, hwid) = store.subscriptionTarget(id)
            val download = fetcher.fetch(url, if (hwid) Hwid.INSTANCE.device(context) else null)
            // A manual update also downloads the resources again; a scheduled one leaves them to their intervals.
            return prepare(download.text, !scheduled, store.routing(id)) { _, resolved, candidate ->
                if (isCancelled()) Cancellation.raise("cancelled")
                store.update(id, download, resolved, candidate, ticket)
            }
        } catch (error: Exception) {
            store.recordUpdateFailure(ticket, error)
            throw error
        }
    }

    /**
     * Resolves the source's resources and compiles it in the validator. When the routing has rules or
     * DNS, the candidate also carries the merge of that routing, verified the same way.
     */
    fun <T> prepare(
        source: String,
        force: Boolean,
        routing: RoutingSettings,
        then: (String, ResourceStore.Resolved, PreparedConfig) -> T,
    ): T {
        val resolved = resources.resolve(source, force)
        return then(source, resolved, compile(source, resolved, routing))
    }

    /** prepare's compile of already resolved resources (the resource refresh calls it directly). */
    fun compile(source: String, resolved: ResourceStore.Resolved, routing: RoutingSettings): PreparedConfig {
        var candidate = CandidateValidator.compile(context, source, resolved.pins())
        if (routing.rules.isNotEmpty() || routing.dns != null) {
            val geodata = resolved.versions.filterKeys { it in setOf("geosite", "geoip", "mmdb") }
                .mapValues { it.value.path }
            candidate = candidate.copy(
                verifiedRouting = routing,
                verifiedWorking = CandidateValidator.routing(context, candidate.working, JSONObject(geodata).toString(), routing),
            )
        }
        return candidate
    }
}
