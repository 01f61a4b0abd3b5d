/*
 * Holds one DNS rule: a domain, whether its subdomains match, and 1 to 16 servers. It is checked
 * when built, read from JSON by decode, and turned into a map by message.
 */
package net.zalsarex.mihomo_vpn

import org.json.JSONObject

data class DnsPolicy(
    val domain: String,
    val subdomains: Boolean,
    val servers: List<String>,
) {
    init {
        // For example, an empty domain, a 254-character domain or an empty server list throws
        // "invalid_dns_settings".
        if (domain.length !in 1..253 || servers.size !in 1..16) {
            throw IllegalArgumentException("invalid_dns_settings")
        }
    }

    fun message(): Map<String, Any?> = mapOf(
        "domain" to domain,
        "subdomains" to subdomains,
        "servers" to servers,
    )

    companion object {
        fun decode(json: JSONObject): DnsPolicy = DnsPolicy(
            domain = json.getString("domain"),
            subdomains = json.getBoolean("subdomains"),
            servers = DnsSettings.strings(json, "servers", 16),
        )
    }
}
