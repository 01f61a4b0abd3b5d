/*
 * Drives the plugin end to end through AppHost method calls against a PanelServer that serves
 * files from a temporary folder. Each test launches a fresh panel and host. Config text holding
 * {node} and {panel} placeholders goes through panel.fill before import. Session progress is
 * observed by polling the phase in VpnRuntime.machine's snapshot while idling the host. Failures
 * arrive as AppHost.CallError, whose code the tests compare.
 */
package net.zalsarex.mihomo_vpn

import android.content.ClipboardManager
import android.content.Intent
import java.io.File
import java.util.concurrent.CountDownLatch
import net.zalsarex.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.panel.PanelServer

@RunWith(RobolectricTestRunner::class)
class MihomoVpnPluginTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var panel: PanelServer
    private lateinit var host: AppHost

    @Before
    fun launch() {
        File(folder.root, "sub.yaml").writeText(CONFIG)
        // A file named <name>.headers holds the status and headers sent along with <name>, as
        // gone.yaml.headers shows with a 403 below.
        File(folder.root, "sub.yaml.headers").writeText(HEADERS)
        File(folder.root, "generate_204").writeText("")
        panel = PanelServer(folder.root).start()
        host = AppHost.launch()
    }

    @After
    fun finish() {
        host.finish()
        panel.close()
    }

    private fun call(method: String, vararg args: Pair<String, Any?>): Any? = host.call(method, mapOf(*args))

    private fun map(method: String, vararg args: Pair<String, Any?>) = call(method, *args) as Map<*, *>

    /**
     * Returns null when the call succeeds, so an assertion can compare error codes directly.
     */
    private fun error(method: String, vararg args: Pair<String, Any?>): String? =
        try {
            call(method, *args)
            null
        } catch (e: AppHost.CallError) {
            e.code
        }

    private fun import(name: String = "Home") = map("importText", "text" to panel.fill(CONFIG), "name" to name)["id"] as String

    /**
     * Gives the session at most 800 rounds of idle(25). The failure message carries the last
     * snapshot, so a stuck phase shows its state.
     */
    private fun until(phase: String) {
        repeat(800) {
            if (VpnRuntime.machine.snapshot()["phase"] == phase) return
            host.idle(25)
        }
        throw AssertionError("phase $phase: ${VpnRuntime.machine.snapshot()}")
    }

    /**
     * single() requires the profile to have exactly one group; its "now" is the selected member.
     */
    private fun now(id: String) = ((map("groups", "id" to id)["groups"] as List<*>).single() as Map<*, *>)["now"]

    @Test
    fun importsTextAndFile() {
        val text = map("importText", "text" to panel.fill(CONFIG), "name" to "Home")
        // Pasted text is kind manual, and both proxies count as nodes.
        assertEquals(listOf("Home", "manual", 2), listOf(text["name"], text["kind"], text["nodes"]))
        // The picked file becomes the next importFile result; the profile is named from the file
        // name without its extension.
        host.pick(File(folder.root, "work.yaml").apply { writeText(panel.fill(CONFIG)) })
        val file = map("importFile")
        assertEquals(listOf("work", "file"), listOf(file["name"], file["kind"]))
        // A null pick makes importFile return null and add nothing, leaving two profiles.
        host.pick(null)
        assertNull(call("importFile"))
        assertEquals(2, (call("listProfiles") as List<*>).size)
    }

    @Test
    fun importsAndUpdatesSubscription() {
        // With sendHwid true, the request carries an x-hwid header.
        val profile = map("importSubscription", "url" to panel.url() + "/sub.yaml", "sendHwid" to true)
        assertNotNull(panel.lastRequest().header("x-hwid"))
        assertEquals("Panel", profile["name"])
        // Name, usage, interval and support URL come from the Profile-Title,
        // Subscription-Userinfo, Profile-Update-Interval and Support-Url headers in HEADERS.
        assertEquals(mapOf("upload" to 1L, "download" to 2L, "total" to 1000L, "expire" to 4102444800L), profile["usage"])
        assertEquals(listOf(12, "https://localhost/help", true), listOf(profile["updateIntervalHours"], profile["supportUrl"], profile["sendHwid"]))
        val id = profile["id"] as String
        call("setAutoUpdate", "id" to id, "enabled" to false)
        call("setHwid", "id" to id, "enabled" to false)
        val updated = map("updateSubscription", "id" to id)
        assertNull(panel.lastRequest().header("x-hwid"))
        // With hwid off, the update sends no x-hwid header. Revision goes from 1 to 2, and with
        // auto update disabled nextUpdateAt is 0.
        assertEquals(listOf(2, false, false, 0L), listOf(updated["revision"], updated["autoUpdate"], updated["sendHwid"], updated["nextUpdateAt"]))
        // A profile imported from text is not a subscription, so hwid cannot be switched on.
        assertEquals("not_subscription", error("setHwid", "id" to import(), "enabled" to true))
        // A panel refusal answers its own code with the panel's info.
        File(folder.root, "gone.yaml").writeText("")
        File(folder.root, "gone.yaml.headers").writeText("Status: 403\nSupport-Url: https://localhost/help")
        val refused = assertThrows(AppHost.CallError::class.java) { call("importSubscription", "url" to panel.url() + "/gone.yaml", "sendHwid" to false) }
        // The 403 maps to access_denied, and the panel's Support-Url travels in the error details.
        assertEquals(listOf("access_denied", "https://localhost/help"), listOf(refused.code, (refused.details as Map<*, *>)["supportUrl"]))
    }

    @Test
    fun listsRenamesSelectsAndDeletes() {
        val profiles = host.listen("profiles")
        val id = import()
        // Surrounding spaces are trimmed, so the name becomes Work.
        call("renameProfile", "id" to id, "name" to " Work ")
        call("selectProfile", "id" to id)
        assertEquals(listOf("Work"), (call("listProfiles") as List<*>).map { (it as Map<*, *>)["name"] })
        assertEquals(id, call("selectedProfile"))
        call("deleteProfile", "id" to id)
        assertEquals(listOf<Any>(), call("listProfiles"))
        assertNull(call("selectedProfile"))
        // The first event on listen, then one for each change: import, rename and delete.
        assertEquals(4, profiles.size)
    }

    @Test
    fun connectsToRunningAndDisconnects() {
        val events = host.listen("session")
        val id = import()
        assertEquals(id, map("prepareProfile", "id" to id)["id"])
        // The connect token is the machine's generation for this session.
        val token = call("connect", "command" to "connect-run", "profileId" to id)
        assertEquals(VpnRuntime.machine.generation, token)
        until("running")
        // Repeating the same command id returns null instead of starting again, while a different
        // command during an active session is refused with vpn_busy.
        assertNull(call("connect", "command" to "connect-run", "profileId" to id))
        assertEquals("vpn_busy", error("connect", "command" to "connect-other", "profileId" to id))
        assertEquals("wifi", VpnRuntime.machine.snapshot()["network"])
        call("disconnect", "command" to "disconnect-run")
        until("disconnected")
        // Folds consecutive equal phases into one, so each transition is listed once.
        val phases = events.map { (it as Map<*, *>)["phase"] }.fold(listOf<Any?>()) { seen, phase -> if (seen.lastOrNull() == phase) seen else seen + phase }
        assertEquals(listOf("disconnected", "requestingPermission", "starting", "running", "stopping", "disconnected"), phases)
        // A newer start that reaches the service while an older start command still waits on the
        // worker keeps the service and its tunnel.
        val hold = CountDownLatch(1)
        // Blocking the worker keeps the next start command queued behind it.
        VpnRuntime.worker.execute { hold.await() }
        val stale = call("connect", "command" to "connect-stale", "profileId" to id) as Long
        host.idle()
        // Failing the stale generation must not tear down the newer session started on the next
        // line.
        VpnRuntime.machine.fail(stale, "service_start_failed")
        call("connect", "command" to "connect-new", "profileId" to id)
        host.idle()
        hold.countDown()
        until("running")
        // Idling on after running gives any late work from the stale command time to act; the
        // phase must stay running with an empty failure code.
        host.idle(1000)
        assertEquals(listOf("running", ""), VpnRuntime.machine.snapshot().let { listOf(it["phase"], it["failureCode"]) })
        call("disconnect", "command" to "disconnect-new")
        until("disconnected")
    }

    @Test
    fun deniedConsentLeavesSessionDisconnected() {
        host.denyConsent(true)
        call("connect", "command" to "connect-denied", "profileId" to import())
        host.idle()
        // Denied consent ends in disconnected with permission_denied rather than in the failed
        // phase.
        assertEquals(listOf("disconnected", "permission_denied"), VpnRuntime.machine.snapshot().let { listOf(it["phase"], it["failureCode"]) })
    }

    @Test
    fun groupsProxiesAndProbesStoredAndLive() {
        val id = import()
        // Probing a proxy needs an active session.
        assertEquals("vpn_not_active", error("testDelay", "proxy" to "A", "timeoutMs" to 2000))
        call("selectProxy", "id" to id, "group" to "PROXY", "proxy" to "B")
        // A selection made while disconnected is stored and carried into the session started next.
        assertEquals("B", now(id))
        call("connect", "command" to "connect-groups", "profileId" to id)
        until("running")
        assertEquals("B", now(id))
        call("selectProxy", "id" to id, "group" to "PROXY", "proxy" to "A")
        // A live change is kept in the stored profile, so A is still the choice after
        // disconnecting.
        assertEquals("A", now(id))
        assertEquals("proxy_not_found", error("selectProxy", "id" to id, "group" to "PROXY", "proxy" to "Z"))
        assertTrue((call("testDelay", "proxy" to "A", "timeoutMs" to 2000) as String).toLong() >= 0)
        val state = VpnRuntime.machine.snapshot()
        // The probe is tied to the current session through its generation and config revision.
        val probe = map("checkConnectivity", "generation" to state["generation"], "revision" to state["configRevision"], "target" to "PROXY")
        assertEquals(listOf(true, 200L), listOf(probe["success"], probe["status"]))
        call("disconnect", "command" to "disconnect-groups")
        until("disconnected")
        assertEquals("A", now(id))
    }

    @Test
    fun routingViewOptionsAndLiveReload() {
        val id = import()
        // Targets include the group, both proxies and DIRECT.
        assertTrue((map("routingOptions", "id" to id)["targets"] as List<*>).containsAll(listOf("PROXY", "A", "B", "DIRECT")))
        call("connect", "command" to "connect-routing", "profileId" to id)
        until("running")
        val view = map("routing", "id" to id)
        assertEquals("rule", view["effectiveMode"])
        val rule = mapOf("kind" to "DOMAIN-SUFFIX", "value" to "example.com", "target" to "B", "enabled" to true)
        val settings = mapOf("mode" to "", "applicationsMode" to "all", "packages" to listOf<String>(), "rules" to listOf(rule))
        val routed = map("setRouting", "id" to id, "revision" to view["revision"], "settings" to settings)
        assertEquals(listOf(2L, listOf(rule)), listOf(routed["revision"], routed["rules"]))
        // The running session's config revision follows the routing change to 2, so the live
        // config was reloaded.
        assertEquals(2L, VpnRuntime.machine.snapshot()["configRevision"])
        call("disconnect", "command" to "disconnect-routing")
        until("disconnected")
    }

    @Test
    fun geoRulesTakeTheirGeodata() {
        File(folder.root, "geosite.dat").writeText("sites")
        File(folder.root, "country.mmdb").writeText("countries")
        val rules = "  - GEOSITE,category-ads,REJECT\n  - GEOIP,private,DIRECT\n  - MATCH,PROXY"
        val geo = CONFIG.replace("  - MATCH,PROXY", rules) + "\ngeox-url: {geosite: {panel}/geosite.dat, mmdb: {panel}/country.mmdb}"
        val profile = map("importText", "text" to panel.fill(geo), "name" to "Geo")
        // The geosite and mmdb files from geox-url are counted as two resources.
        assertEquals(2, profile["resources"])
        val id = profile["id"] as String
        val presets = map("routingOptions", "id" to id)["presets"] as List<*>
        // One preset per GEO rule, in rule order.
        assertEquals(listOf("geosite:category-ads", "geoip:private"), presets.map { (it as Map<*, *>)["id"] })
        val rule = mapOf("kind" to "GEOSITE", "value" to "category-ads", "target" to "REJECT", "enabled" to true)
        val settings = mapOf("mode" to "", "applicationsMode" to "all", "packages" to listOf<String>(), "rules" to listOf(rule))
        // Reads the current revision right before setRouting, as setRouting requires.
        fun route(id: String) = map("setRouting", "id" to id, "revision" to map("routing", "id" to id)["revision"], "settings" to settings)
        assertEquals(listOf(rule), route(id)["rules"])
        val plain = import()
        // A profile imported without geodata cannot take the GEOSITE rule.
        assertEquals("rule_preset_unavailable", assertThrows(AppHost.CallError::class.java) { route(plain) }.code)
    }

    @Test
    fun installedAppsAndClientInfo() {
        host.install("com.example.mail", "Mail")
        assertEquals(listOf(mapOf("package" to "com.example.mail", "name" to "Mail")), call("installedApps"))
        assertTrue((map("clientInfo")["userAgent"] as String).isNotEmpty())
    }

    @Test
    fun diagnosticReportCopyAndShare() {
        assertTrue((call("diagnosticReport") as String).startsWith("Examplevpn diagnostic report v1\n"))
        call("copyDiagnosticReport")
        val clip = host.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(clip.startsWith("Examplevpn diagnostic report v1\n"))
        call("shareDiagnosticReport")
        host.idle()
        val chooser = host.opened.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent that carries the report.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test
    fun appUpdateEnvironmentVerifyAndInstall() {
        val apk = File(map("updateEnvironment")["apkPath"] as String).apply { writeText("apk") }
        // A 64-digit hash that doesn't fit the file and a malformed value both give update_hash.
        assertEquals("update_hash", error("verifyUpdate", "build" to 2L, "sha256" to "0".repeat(64)))
        assertEquals("update_hash", error("verifyUpdate", "build" to 2L, "sha256" to "not-a-hash"))
        // The first install call asks for the install permission; the next one opens a VIEW intent
        // on the app's .updates authority and leaves the APK in place.
        assertEquals("permissionRequired", call("installUpdate"))
        assertEquals("opened", call("installUpdate"))
        val opened = host.opened.last()
        assertEquals(listOf(Intent.ACTION_VIEW, host.app.packageName + ".updates"), listOf(opened.action, opened.data!!.authority))
        assertTrue(apk.isFile)
    }

    @Test
    fun unknownMethodAndBadArguments() {
        // An unknown method gives not_implemented, while a missing or mistyped argument gives
        // invalid_command.
        assertEquals("not_implemented", error("reticulate"))
        assertEquals("invalid_command", error("profile"))
        assertEquals("invalid_command", error("setAutoUpdate", "id" to import(), "enabled" to "yes"))
    }

    private companion object {
        /**
         * Both proxies take their port from the {node} placeholder, and group PROXY selects
         * between them.
         */
        val CONFIG = """
            proxies:
              - {name: A, type: http, server: localhost, port: {node}}
              - {name: B, type: http, server: localhost, port: {node}}
            proxy-groups:
              - {name: PROXY, type: select, proxies: [A, B]}
            rules:
              - MATCH,PROXY
        """.trimIndent()
        /**
         * Served with sub.yaml; each header fills one of the profile fields checked in
         * importsAndUpdatesSubscription.
         */
        val HEADERS = """
            Profile-Title: Panel
            Profile-Update-Interval: 12
            Subscription-Userinfo: upload=1; download=2; total=1000; expire=4102444800
            Support-Url: https://localhost/help
        """.trimIndent()
    }
}
