/*
 * Runs as a plain JUnit test with no Android runtime. Each expected failure is read through
 * code(), which turns a thrown exception into its message and a normal return into null, so every
 * assertion compares code strings.
 */
package net.zalsarex.mihomo_vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules under the session, the schedule, validation, error codes, updates, identity and rates. */
class RulesTest {
    private fun code(block: () -> Any?): String? = try {
        block()
        null
    } catch (e: Exception) {
        e.message
    }

    @Test
    fun sessionMachine() {
        val machine = SessionMachine {}
        // begin returns the new session's token; the same command id returns null, and a different
        // command while active is refused with vpn_busy.
        val first = machine.begin("c1", "p")!!
        assertNull(machine.begin("c1", "p"))
        assertEquals("vpn_busy", code { machine.begin("c2", "p") })
        // Applying a config straight after begin, before the running transition, is refused with
        // cancelled.
        assertEquals("cancelled", code { machine.applyingConfig(first) })
        machine.transition(first, "running")
        machine.networkChanged(first, "wifi")
        machine.networkChanged(first, "wifi")
        machine.networkChanged(first, "cellular")
        // The first network report sets the baseline, and a repeated wifi is no change, so only
        // wifi to cellular counts: 1.
        assertEquals(1L, machine.snapshot()["networkChanges"])
        val stopping = machine.stop("s1")!!
        // A repeated stop command id returns null, like a repeated begin.
        assertNull(machine.stop("s1"))
        assertEquals("vpn_busy", code { machine.begin("c3", "p") })
        machine.transition(first, "running")
        machine.stopped(first)
        // Transitions and stopped() from the older start token leave the phase at stopping; only
        // the stop token's stopped() ends it.
        assertEquals("stopping", machine.snapshot()["phase"])
        machine.stopped(stopping)
        assertEquals("disconnected", machine.snapshot()["phase"])
        machine.fail(machine.begin("c4", "p")!!, "permission_denied")
        // permission_denied returns the machine to disconnected and keeps the code; another
        // failure such as tun_start_failed ends in failed.
        assertEquals(listOf("disconnected", "permission_denied"), listOf(machine.snapshot()["phase"], machine.snapshot()["failureCode"]))
        machine.fail(machine.begin("c5", "p")!!, "tun_start_failed")
        assertEquals("failed", machine.snapshot()["phase"])
    }

    @Test
    fun scheduleAndRetryDelays() {
        val hour = SubscriptionSchedule.HOUR
        // Attempts 0 and 1 wait one hour, and the delay doubles from there (2 gives 2, 5 gives 16)
        // up to a 24-hour cap reached by attempt 6.
        assertEquals(listOf(1L, 1L, 2L, 16L, 24L, 24L).map { it * hour }, listOf(0, 1, 2, 5, 6, 9).map { SubscriptionSchedule.retryDelay(it) })
        // Rate limiting jumps straight to 24 hours, whatever the attempt.
        assertEquals(24 * hour, SubscriptionSchedule.retryDelay(1, rateLimited = true))
        val daily = SubscriptionSchedule(true, 721, 1_000)
        // With a base of 1_000 and an interval of 721 hours, the profile is still due exactly 24
        // hours later and not one millisecond sooner.
        assertEquals(false, daily.isDue(1_000 + 24 * hour - 1))
        assertEquals(true, daily.isDue(1_000 + 24 * hour))
        // A retryAt of 5 hours sets nextAt in place of the 12-hour interval.
        assertEquals(5 * hour, SubscriptionSchedule(true, 12, 0, retryAt = 5 * hour).nextAt)
        // With auto update off, the profile is never due, even at Long.MAX_VALUE.
        assertEquals(false, SubscriptionSchedule(false, 1, 0).isDue(Long.MAX_VALUE))
    }

    @Test
    fun validationCodes() {
        val rule = UserRule("DOMAIN", "example.org", "PROXY", true)
        val dns = DnsSettings("fake-ip", listOf("1.1.1.1"), listOf("9.9.9.9"), listOf("8.8.8.8"), listOf(DnsPolicy("lan", true, listOf("10.0.0.1"))), emptyList())
        val settings = RoutingSettings("rule", "exclude", setOf("com.example.app"), listOf(rule), dns)
        assertEquals(settings, RoutingSettings.decode(settings.json()))
        // In order: an unknown mode, include with no packages, packages under the default
        // application mode, an exclude package name without dots, and 257 rules.
        assertEquals(
            listOf("invalid_command", "empty_application_selection", "invalid_command", "invalid_command", "invalid_user_rule"),
            listOf(
                code { RoutingSettings(mode = "fast") },
                code { RoutingSettings(applicationsMode = "include") },
                code { RoutingSettings(packages = setOf("com.example.app")) },
                code { RoutingSettings(applicationsMode = "exclude", packages = setOf("nodots")) },
                code { RoutingSettings(rules = List(257) { rule }) },
            ),
        )
        // The package android passes under include, while nodots fails under exclude above.
        assertNull(code { RoutingSettings(applicationsMode = "include", packages = setOf("android")) })
        // A URL rule kind and a value with a comma are both refused.
        assertEquals(listOf("invalid_user_rule", "invalid_user_rule"), listOf(code { rule.copy(kind = "URL") }, code { rule.copy(value = "a,b") }))
        // An uppercase mode, no servers, a 513-character filter entry and a policy with an empty
        // name all fail the same way.
        assertEquals(
            List(4) { "invalid_dns_settings" },
            listOf(
                code { dns.copy(mode = "FAKE-IP") },
                code { dns.copy(servers = emptyList()) },
                code { dns.copy(fakeIPFilter = listOf("x".repeat(513))) },
                code { DnsPolicy("", false, listOf("1.1.1.1")) },
            ),
        )
    }

    @Test
    fun errorCodes() {
        // failureCode returns the code first and the resource or detail second, or null when there
        // is none.
        fun pair(e: Exception) = ErrorCodesKt.failureCode(e).let { listOf(it.first, it.second) }
        assertEquals(listOf("resource_failed", "proxy-provider:a"), pair(ResourceException("proxy-provider:a", "download_failed")))
        assertEquals(listOf("resource_failed", "rule-provider:b"), pair(IllegalStateException("resource_missing:rule-provider:b")))
        assertEquals(listOf("local_resource_not_supported", "c"), pair(IllegalStateException("local_resource_not_supported:c")))
        assertEquals(listOf("vpn_busy", null), pair(IllegalStateException("vpn_busy")))
        // Raw core text and a missing message both become core_error.
        assertEquals(listOf("core_error", null), pair(IllegalStateException("dial tcp example.org:443 refused")))
        assertEquals(listOf("core_error", null), pair(IllegalStateException()))
        // The same SecurityException maps differently by stage: VPN_NETWORK gives
        // network_permission_denied and CORE gives core_start_failed.
        assertEquals(
            listOf("network_permission_denied", "core_start_failed", "invalid_config", "cancelled", "tun_establish_failed"),
            listOf(
                VpnStartFailureKt.vpnStartFailure(SecurityException(), VpnStartStage.VPN_NETWORK),
                VpnStartFailureKt.vpnStartFailure(SecurityException(), VpnStartStage.CORE),
                VpnStartFailureKt.vpnStartFailure(IllegalStateException("invalid_artifact"), VpnStartStage.CONFIGURATION),
                VpnStartFailureKt.vpnStartFailure(IllegalStateException("cancelled"), VpnStartStage.CORE),
                VpnStartFailureKt.vpnStartFailure(IllegalStateException("raw core text"), VpnStartStage.TUN),
            ),
        )
    }

    @Test
    fun updateIdentityPolicy() {
        val installed = UpdateApkIdentity("app", 41, setOf("aa"), 21)
        val archive = installed.copy(build = 42)
        fun check(candidate: UpdateApkIdentity, current: UpdateApkIdentity = installed, build: Long = 42) =
            code { AppUpdatePolicyKt.validateUpdateIdentity(current, candidate, build, 30) }
        assertNull(check(archive))
        // In order: build 43 instead of 42, minSdk 31 above 30, a candidate no newer than the
        // installed 41, another package, other signatures, and two empty signature sets.
        assertEquals(
            listOf("update_version", "update_version", "update_version", "update_identity", "update_identity", "update_identity"),
            listOf(
                check(archive.copy(build = 43)),
                check(archive.copy(minSdk = 31)),
                check(installed, build = 41),
                check(archive.copy(packageName = "other")),
                check(archive.copy(signatures = setOf("bb"))),
                check(archive.copy(signatures = emptySet()), installed.copy(signatures = emptySet())),
            ),
        )
    }

    @Test
    fun userAgentTokensAndBounds() {
        assertEquals(
            "clash.meta/1.19.0 mihomo/1.19.0 Acmevpn/1.2.3+4 (Android; API 35; build/7)",
            ClientIdentityKt.clientUserAgent("1.2.3+4", 7, "v1.19.0", 35),
        )
        assertEquals(
            "clash.meta/unknown mihomo/unknown Acmevpn/unknown (Android; API 24; build/0)",
            ClientIdentityKt.clientUserAgent("1.0 beta", -5, "v" + "1".repeat(65), 21),
        )
    }

    @Test
    fun trafficRates() {
        val meter = TrafficRateMeter()
        fun rate(generation: Long, time: Long, up: Long, down: Long) =
            meter.sample(generation, time, up, down).let { listOf(it.first, it.second) }
        // The first sample of a generation only sets the baseline.
        assertEquals(listOf(0L, 0L), rate(1, 1_000, 100, 100))
        // Over 500 ms, up grows by 5_000 and down by 1_000, which gives 10_000 and 2_000 per
        // second.
        assertEquals(listOf(10_000L, 2_000L), rate(1, 1_500, 5_100, 1_100))
        // Zero elapsed time gives zero rates instead of dividing by zero.
        assertEquals(listOf(0L, 0L), rate(1, 1_500, 6_000, 2_000))
        // A counter that went backwards, up from 6_000 to 10, reads as zero.
        assertEquals(listOf(0L, 0L), rate(1, 2_000, 10, 3_000))
        // A new generation starts a new baseline, so its first sample is zero again.
        assertEquals(listOf(0L, 0L), rate(2, 2_500, 5_000, 5_000))
    }
}
