/*
 * Holds one user rule that checks itself on construction, so any instance, including one made by
 * decode, has an allowed kind and bounded, non-empty value and target. It converts to JSON through
 * the same four-key map that message returns.
 */
package net.zalsarex.mihomo_vpn

import org.json.JSONObject

data class UserRule(
    val kind: String,
    val value: String,
    val target: String,
    val enabled: Boolean
) {
    init {
        require(kind in setOf("DOMAIN", "DOMAIN-SUFFIX", "IP-CIDR", "GEOSITE", "GEOIP")) { "invalid_user_rule" }
        require(value.length in 1..253) { "invalid_user_rule" }
        require(target.length in 1..512) { "invalid_user_rule" }
        // Rejects commas and any character below space, such as tab or newline, in value and in
        // target.
        require(value.none { it < ' ' || it == ',' }) { "invalid_user_rule" }
        require(target.none { it < ' ' || it == ',' }) { "invalid_user_rule" }
    }

    fun json(): JSONObject = JSONObject(message())

    fun message(): Map<String, Any> = mapOf(
        "kind" to kind,
        "value" to value,
        "target" to target,
        "enabled" to enabled
    )

    companion object {
        fun decode(value: JSONObject): UserRule = UserRule(
            kind = value.getString("kind"),
            value = value.getString("value"),
            target = value.getString("target"),
            enabled = value.getBoolean("enabled")
        )
    }
}
