package net.zalsarex.mihomo_vpn

import android.content.Context

// SKELETON: replaced by the real class.
class ProfileUpdates(
    private val context: Context,
    private val resources: ResourceStore,
    private val now: () -> Long,
) {
    fun ifDue(id: String, fetcher: SubscriptionFetcher, isCancelled: () -> Boolean): Map<String, Any>? = TODO()
}
