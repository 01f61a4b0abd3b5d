/*
 * Checks that CandidateValidator compiles both YAML configs and share links through an in-process
 * ConfigValidationService, and that ConfigStore stores the compiled profile and applies a user
 * routing rule. Before each test, a Robolectric-built service binder is registered for the
 * validator's bind intent. Each compile runs on a worker thread through offMain, because its reply
 * is delivered on the main looper, which the test thread must drain. Group members are compared as
 * JSON array text keyed by group name.
 */
package net.zalsarex.mihomo_vpn

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigCoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun bindValidator() {
        // Registering the binder under the service's component lets the app's bindService reach
        // this service instance with no system service manager.
        val intent = Intent(app, ConfigValidationService::class.java)
        val binder = Robolectric.buildService(ConfigValidationService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ConfigValidationService::class.java), binder)
    }

    // CandidateValidator blocks its caller until the reply, which arrives on the main looper.
    private fun <T> offMain(block: () -> T): T {
        // The block runs on its own thread, so this thread stays free to pump the main looper that
        // carries the validator's reply.
        val future = Executors.newSingleThreadExecutor().submit<T>(block)
        // Without this loop the worker waits forever, since nothing else would run the queued
        // reply.
        while (!future.isDone) shadowOf(Looper.getMainLooper()).idle()
        try {
            return future.get()
        } catch (e: ExecutionException) {
            // Unwrapping gives callers the validator's own exception, whose message is the failure
            // code compared below.
            throw e.cause!!
        }
    }

    /**
     * For CONFIG this yields {"Proxy": "[\"A\",\"B\"]"}: each group's name mapped to its "all"
     * array rendered as JSON text.
     */
    private fun groups(json: String) = JSONObject(json).getJSONArray("groups").let { array ->
        (0 until array.length()).associate {
            array.getJSONObject(it).getString("name") to array.getJSONObject(it).getJSONArray("all").toString()
        }
    }

    @Test
    fun compilesConfigsAndShareLinks() {
        val config = offMain { CandidateValidator.compile(app, CONFIG, "") }
        // Proxies A and B count as two nodes.
        assertEquals(2L, config.nodes)
        assertEquals(mapOf("Proxy" to """["A","B"]"""), groups(config.groups))

        val links = offMain {
            // Each link line becomes one node named from its fragment, with %20 decoded to a
            // space, and both are gathered into a generated group named PROXY.
            CandidateValidator.compile(app, "trojan://secret@localhost:1080#One\nvless://id@localhost:1081#Two%20B", "")
        }
        assertEquals(2L, links.nodes)
        assertEquals(mapOf("PROXY" to """["One","Two B"]"""), groups(links.groups))

        // The service passes known codes and resource_missing:<key>; any other message becomes validation_failed.
        for ((source, code) in listOf(
            "mode: rule\nrules: []\n" to "no_proxies",
            "proxy-providers:\n  remote: {type: http, url: 'https://localhost/p'}\n" to "resource_missing:proxy-provider:remote",
            "rule-providers:\n  local: {type: file, path: rules.yaml}\n" to "validation_failed",
        )) {
            // runCatching receives the cause rethrown by offMain, so exceptionOrNull carries the
            // code as its message.
            val failure = runCatching { offMain { CandidateValidator.compile(app, source, "") } }
            assertEquals(code, failure.exceptionOrNull()?.message)
        }
    }

    @Test
    fun storedProfileTakesUserRule() {
        val store = ConfigStore(app)
        // The pins from this resolution go into the compile and into importText, so the stored
        // profile and its candidate agree on resources.
        val resolved = ResourceStore(app).resolve(CONFIG, false)
        val candidate = offMain { CandidateValidator.compile(app, CONFIG, resolved.pins()) }
        val id = store.importText(CONFIG, "Home", resolved, candidate)["id"] as String

        val group = store.configGroups(id).getJSONArray("groups").getJSONObject(0)
        assertEquals("Proxy", group.getString("name"))
        // With nothing selected yet, the select group points at its first member, A.
        assertEquals("A", group.getString("now"))
        val view = store.routingView(id)
        assertEquals("rule", view["effectiveMode"])

        val settings = RoutingSettings(rules = listOf(UserRule("DOMAIN-SUFFIX", "example.com", "Proxy", true)))
        // Routing is prepared from the profile's stored base text and geodata, using the same
        // settings later handed to setRouting.
        val prepared = offMain { CandidateValidator.routing(app, store.baseWorking(id), store.geodata(id), settings) }
        // setRouting refuses a prepared text that differs from its own merge ("cancelled").
        val routed = store.setRouting(id, view["revision"] as Long, settings, prepared)
        // The import left revision 1; the routing change raises it to 2.
        assertEquals(2L, routed["revision"])
        assertEquals(prepared, store.readWorking(id))
        // The user rule is merged just ahead of the config's own catch-all MATCH rule.
        assertTrue(store.readWorking(id).contains("- DOMAIN-SUFFIX,example.com,Proxy\n- MATCH,Proxy"))
    }

    private companion object {
        /**
         * Two proxies, one select group and one MATCH rule, shared by both tests.
         */
        val CONFIG = """
            proxies:
              - {name: A, type: socks5, server: localhost, port: 1080}
              - {name: B, type: http, server: localhost, port: 1081}
            proxy-groups:
              - {name: Proxy, type: select, proxies: [A, B]}
            rules:
              - MATCH,Proxy
        """.trimIndent()
    }
}
