/*
 * Holds one VPN routing choice: a proxy mode, which apps use the tunnel, user rules and optional
 * DNS settings. The init block rejects invalid combinations, so every instance, including one
 * built by decode, is already checked. json, message, rulesJson and dnsJson turn the settings back
 * into transport forms. configure applies the app selection to a VpnService.Builder, but only
 * after validateInstalled has confirmed that each listed package is installed.
 */
package net.zalsarex.mihomo_vpn

import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import org.json.JSONArray
import org.json.JSONObject

data class RoutingSettings(
    val mode: String = "",
    val applicationsMode: String = "all",
    val packages: Set<String> = emptySet(),
    val rules: List<UserRule> = emptyList(),
    val dns: DnsSettings? = null,
) {
    /**
     * Each require throws IllegalArgumentException with the quoted code as its message, and the
     * first failing check wins.
     */
    init {
        require(rules.size <= 256) { "invalid_user_rule" }
        require(mode in setOf("", "rule", "global", "direct") && applicationsMode in setOf("all", "include", "exclude")) {
            "invalid_command"
        }
        require(packages.size <= 1000) { "invalid_command" }
        packages.forEach {
            // The pattern needs at least two dot-separated segments, so "com.example" passes and
            // "example" fails; "android" is the only single-segment name allowed.
            require(it.length <= 255 && (it == "android" || Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+").matches(it))) {
                "invalid_command"
            }
        }
        // In "include" mode at least one package is required, "all" mode must have none, and
        // "exclude" mode may be empty.
        require(applicationsMode != "include" || packages.isNotEmpty()) { "empty_application_selection" }
        require(applicationsMode != "all" || packages.isEmpty()) { "invalid_command" }
    }

    fun rulesJson() = JSONArray(rules.map(UserRule::json)).toString()
    /**
     * Returns an empty string, not JSON null, when there are no DNS settings.
     */
    fun dnsJson() = dns?.json()?.toString() ?: ""

    fun json() = JSONObject().put("mode", mode).put("applicationsMode", applicationsMode)
        .put("packages", JSONArray(packages.toList())).put("rules", JSONArray(rulesJson())).put("dns", dns?.json())
    fun message() = mapOf(
        "mode" to mode,
        "applicationsMode" to applicationsMode,
        "packages" to packages.toList(),
        "rules" to rules.map(UserRule::message),
    ) + (dns?.let { mapOf("dns" to it.message()) } ?: emptyMap())
    /**
     * Mode, rules and DNS are ignored, so two settings match here if only their app selections
     * agree.
     */
    fun sameApplications(value: RoutingSettings) = applicationsMode == value.applicationsMode && packages == value.packages

    fun configure(builder: VpnService.Builder, context: Context) {
        // Checking first means a missing package fails before the builder is changed at all.
        validateInstalled(context)
        // In "include" mode the app's own package is added to the allowed list alongside the
        // chosen packages.
        if (applicationsMode == "include") builder.addAllowedApplication(context.packageName)
        packages.toList().forEach {
            try {
                when (applicationsMode) {
                    "include" -> builder.addAllowedApplication(it)
                    "exclude" -> builder.addDisallowedApplication(it)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                error("application_not_installed")
            }
        }
    }

    fun validateInstalled(context: Context) {
        // Excluding the app's own package is rejected.
        require(applicationsMode != "exclude" || context.packageName !in packages) { "invalid_command" }
        packages.forEach {
            try {
                context.packageManager.getApplicationInfo(it, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                error("application_not_installed")
            }
        }
    }

    companion object {
        /**
         * A null object yields the defaults: mode "", all apps, no rules and no DNS.
         */
        fun decode(json: JSONObject?): RoutingSettings {
            if (json == null) {
                return RoutingSettings()
            }
            val mode = json.optString("mode")
            val applicationsMode = json.optString("applicationsMode", "all")
            val packages = json.optJSONArray("packages") ?: JSONArray()
            val rules = json.optJSONArray("rules") ?: JSONArray()
            return RoutingSettings(
                mode,
                applicationsMode,
                (0 until packages.length()).map(packages::getString).toSet(),
                (0 until rules.length()).map { UserRule.decode(rules.getJSONObject(it)) },
                DnsSettings.decode(json.optJSONObject("dns")),
            )
        }

        /**
         * The list leaves out the app itself, cuts labels to 200 characters, and sorts by label
         * without regard to case.
         */
        fun installed(context: Context): List<Map<String, String>> {
            val manager = context.packageManager
            return manager.getInstalledApplications(0)
                .filterNot { it.packageName == context.packageName }
                .map {
                    mapOf(
                        "package" to it.packageName,
                        "name" to context.packageManager.getApplicationLabel(it).toString().take(200),
                    )
                }
                .sortedBy { it.getValue("name").lowercase() }
        }
    }
}
