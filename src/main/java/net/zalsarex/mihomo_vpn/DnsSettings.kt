/*
 * Holds DNS settings that are validated on construction and fail with invalid_dns_settings if a
 * check does not pass. decode builds them from JSON and checks array sizes before copying. message
 * and json convert them back to a map or JSONObject. view reads a separate summary shape that
 * carries counts instead of policies.
 */
package net.zalsarex.mihomo_vpn

import org.json.JSONObject
import unnamed.Errors

data class DnsSettings(
    val mode: String,
    val servers: List<String>,
    val bootstrap: List<String>,
    val proxyServers: List<String>,
    val policies: List<DnsPolicy>,
    val fakeIPFilter: List<String>,
) {
    init {
        if (!listOf("fake-ip", "redir-host").any { it == mode }) {
            Errors.fail("invalid_dns_settings")
        }
        // The servers, bootstrap and proxyServers lists need 1 to 16 entries. Policies and
        // fakeIPFilter may be empty but are capped at 64 and 128.
        if (servers.count() !in 1..16 ||
            bootstrap.count() !in 1..16 ||
            proxyServers.count() !in 1..16 ||
            policies.count() > 64 ||
            fakeIPFilter.count() > 128
        ) {
            Errors.fail("invalid_dns_settings")
        }
        // Policy servers and filter patterns get the same length check, so a 513-character filter
        // entry also fails.
        val allServers =
            servers +
                bootstrap +
                proxyServers +
                policies.flatMap { it.servers } +
                fakeIPFilter
        // Every entry must be between 1 and 512 characters long.
        if (allServers.any {
                it.length < 1 ||
                    it.length >= 513
            }
        ) {
            Errors.fail("invalid_dns_settings")
        }
    }

    fun message(): Map<String, Any?> =
        mapOf(
            "mode" to mode,
            "servers" to servers,
            "bootstrap" to bootstrap,
            "proxyServers" to proxyServers,
            "policies" to policies.map { it.message() },
            "fakeIPFilter" to fakeIPFilter,
        )

    fun json(): JSONObject = JSONObject(message() as Map<*, *>)

    companion object {
        fun decode(obj: JSONObject?): DnsSettings? {
            // A null object yields null rather than failing. A missing key or a wrong type throws
            // from JSONObject.
            obj ?: return null
            val policies = obj.getJSONArray("policies")
            if (policies.length() > 64) Errors.fail("invalid_dns_settings")
            return DnsSettings(
                mode = obj.getString("mode"),
                servers = strings(obj, "servers", 16),
                bootstrap = strings(obj, "bootstrap", 16),
                proxyServers = strings(obj, "proxyServers", 16),
                policies = List(policies.length()) { index -> DnsPolicy.decode(policies.getJSONObject(index)) },
                fakeIPFilter = strings(obj, "fakeIPFilter", 128),
            )
        }

        fun strings(
            obj: JSONObject,
            key: String,
            max: Int,
        ): List<String> {
            val array = obj.getJSONArray(key)
            // Only the upper bound is checked here; the one-entry minimum is left to init.
            if (array.length() > max) Errors.fail("invalid_dns_settings")
            return List(array.length()) { index -> array.getString(index) }
        }

        // Reads policyCount, filterCount and fallbackCount instead of the arrays decode uses, and
        // applies only the list size caps, with no mode or length checks.
        fun view(obj: JSONObject): Map<String, Any?> =
            mapOf(
                "mode" to obj.getString("mode"),
                "servers" to strings(obj, "servers", 16),
                "bootstrap" to strings(obj, "bootstrap", 16),
                "proxyServers" to strings(obj, "proxyServers", 16),
                "policyCount" to obj.getInt("policyCount"),
                "filterCount" to obj.getInt("filterCount"),
                "fallbackCount" to obj.getInt("fallbackCount"),
            )
    }
}
