/*
 * Holds prepared config text, node count, changes, groups and optional verified values.
 */
package net.zalsarex.mihomo_vpn

data class PreparedConfig(
    val working: String,
    val nodes: Long,
    val changes: String,
    val groups: String,
    val verifiedRouting: RoutingSettings? = null,
    val verifiedWorking: String? = null,
)
