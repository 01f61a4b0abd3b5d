package net.zalsarex.mihomo_vpn

import android.content.Context
import org.json.JSONObject

// SKELETON (ifDue and update): replaced by the real class; prepare() stays.
class ProfileUpdates(
    private val context: Context,
    private val resources: ResourceStore,
    private val now: () -> Long,
) {
    fun ifDue(id: String, fetcher: SubscriptionFetcher, isCancelled: () -> Boolean): Map<String, Any>? = TODO()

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
        var candidate = CandidateValidator.compile(context, source, resolved.pins())
        if (routing.rules.isNotEmpty() || routing.dns != null) {
            val geodata = resolved.versions.filterKeys { it in setOf("geosite", "geoip", "mmdb") }
                .mapValues { it.value.path }
            candidate = candidate.copy(
                verifiedRouting = routing,
                verifiedWorking = CandidateValidator.routing(context, candidate.working, JSONObject(geodata).toString(), routing),
            )
        }
        return then(source, resolved, candidate)
    }
}
