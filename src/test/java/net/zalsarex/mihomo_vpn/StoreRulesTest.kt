/*
 * Robolectric tests that drive ConfigStore, ResourceStore and Hwid through their public calls on
 * the app's files and cache directories, and compare the error codes and stored values they give
 * back. Both stores read their clock from the mutable time field, so schedules and intervals are
 * tested by moving it by hand instead of waiting. Expected failures go through code, which turns a
 * thrown exception into its message. VpnRuntime.machine is reached statically, not through this
 * instance, so the @After step stops it whenever a test left it wanting a connection; two tests
 * reach HTTP only through a local PanelServer.
 */
package net.zalsarex.mihomo_vpn

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.panel.PanelServer

/** ConfigStore's selection, ticket, document and recovery rules; ResourceStore's; Hwid's. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both stores read this through lambdas, so a test moves their clock by assigning it;
     * ticketsAndBackoff adds 24 hours to make a subscription due.
     */
    private var time = 1_000_000L
    /**
     * The ResourceStore passed in shares the same clock, so resource due times and profile
     * schedules move together.
     */
    private val store = ConfigStore(context, { time }, ResourceStore(context, SubscriptionFetcher(), { time }))
    private val working = "proxies: []\n"
    private val candidate = PreparedConfig(working, 1, "[]", "{\"groups\":[]}")
    private val resolved = ResourceStore.Resolved(emptyList(), emptyMap())

    /**
     * Null when the block returns, otherwise the message of the Exception it threw; an Error such
     * as a failed assertion is not caught and still fails the test.
     */
    private fun code(block: () -> Any?): String? = try {
        block()
        null
    } catch (e: Exception) {
        e.message
    }

    /**
     * Imports a subscription from a fixed panel URL with a ready download and returns the new
     * profile's id; the cast throws if the result holds no string id.
     */
    private fun subscription(): String = store.importSubscription(
        "https://panel.example/sub", null, true,
        SubscriptionFetcher.Download(working, "Sub", null, null), resolved, candidate,
    )["id"] as String

    /**
     * groups("a", "b") gives {"groups":[PROXY selectable with all [a, b], AUTO not selectable with
     * all [a]]}, the document saveChoice and liveGroups are fed below.
     */
    private fun groups(vararg members: String) = JSONObject().put(
        "groups",
        org.json.JSONArray().put(JSONObject().put("name", "PROXY").put("selectable", true).put("all", org.json.JSONArray(members.toList())))
            .put(JSONObject().put("name", "AUTO").put("selectable", false).put("all", org.json.JSONArray(listOf("a")))),
    )

    @After
    fun disconnect() {
        // routingRevisionAndRunningProfile moves a connection to running; stopping it here keeps
        // that state out of later tests.
        if (VpnRuntime.machine.desiredConnected) VpnRuntime.stop()
    }

    @Test
    fun selectionReconcile() {
        val id = store.importText("vless://u@h:1#Node", null, resolved, candidate)["id"] as String
        store.saveChoice(id, "PROXY", "a", groups("a", "b"))
        // A group marked not selectable is refused even though a is its member, and a proxy
        // missing from a selectable group's list is refused too.
        assertEquals("group_not_selectable", code { store.saveChoice(id, "AUTO", "a", groups("a")) })
        assertEquals("proxy_not_found", code { store.saveChoice(id, "PROXY", "z", groups("a")) })
        fun replaced(config: JSONObject) = store.liveGroups(id, config).getJSONObject("replaced").toString()
        // listOf evaluates left to right, so liveGroups runs before selectionsForStart; with a
        // still offered nothing is replaced and the stored choice stays.
        assertEquals(listOf("{}", "{\"PROXY\":\"a\"}"), listOf(replaced(groups("a", "b")), store.selectionsForStart(id)))
        // With PROXY offering only b, the stored a is reported as replaced and is then gone from
        // the start choices, which become {}.
        assertEquals(listOf("{\"PROXY\":\"a\"}", "{}"), listOf(replaced(groups("b")), store.selectionsForStart(id)))
        // No choice is stored any more, so a config without groups reports nothing replaced.
        assertEquals("{}", replaced(JSONObject().put("groups", org.json.JSONArray())))
    }

    @Test
    fun linkNames() {
        // Surrounding blanks and newlines are trimmed, %20 becomes a space and + stays a plus.
        assertEquals("My Node+1", ConfigStore.linkName("\n vless://u@h:1#My%20Node+1 \n"))
        // Two links, or text without a scheme, give no name.
        assertNull(ConfigStore.linkName("vless://u@h:1#a\nvless://u@h:2#b"))
        assertNull(ConfigStore.linkName("plain#text"))
    }

    @Test
    fun documentsRecoveryAndSelection() {
        val big = File(context.cacheDir, "big.yaml").apply { writeBytes(ByteArray(2 * 1024 * 1024 + 1)) }
        assertEquals("invalid_config", code { store.readDocument(Uri.fromFile(big)) })
        val id = store.importText("proxies: []", "Kept", resolved, candidate)["id"] as String
        val root = File(context.filesDir, "mihomo/profiles")
        // Leaves the profile only under a hidden .old name, beside a stray .other.next folder.
        assertTrue(File(root, id).renameTo(File(root, ".$id.old")))
        File(root, ".other.next").mkdirs()
        // list() still finds the profile as Kept, and afterwards the folder holds just the id: the
        // .old copy is back under its name and the .next folder is gone.
        assertEquals(listOf("Kept"), store.list().map { it["name"] })
        assertEquals(listOf(id), root.list()!!.toList())
        store.selectProfile(id)
        assertEquals(id, store.selectedProfile())
        // Deleting the selected profile also clears the selection.
        store.delete(id)
        assertNull(store.selectedProfile())
    }

    @Test
    fun routingRevisionAndRunningProfile() {
        val id = store.importText("proxies: []", "R", resolved, candidate)["id"] as String
        // With 5 as the second argument setRouting fails with cancelled, while 1 below passes that
        // check and meets the running-profile rule instead.
        assertEquals("cancelled", code { store.setRouting(id, 5, RoutingSettings()) })
        // begin returns null when it refuses, and !! turns that into a test failure.
        val generation = VpnRuntime.machine.begin("routing-test", id)!!
        VpnRuntime.machine.transition(generation, "running")
        val excluded = RoutingSettings(applicationsMode = "exclude", packages = setOf("com.example.app"))
        assertEquals("routing_requires_disconnect", code { store.setRouting(id, 1, excluded) })
    }

    @Test
    fun ticketsAndBackoff() {
        val id = subscription()
        val hour = SubscriptionSchedule.HOUR
        // A profile just imported is not yet due, so no ticket is issued.
        assertNull(store.beginSubscriptionUpdate(id, true))
        time += 24 * hour
        val ticket = store.beginSubscriptionUpdate(id, true)!!
        // Taking the ticket moves nextUpdateAt one HOUR past the current clock.
        assertEquals(time + hour, store.profile(id)["nextUpdateAt"])
        assertTrue(store.ticketCurrent(ticket))
        store.setAutoUpdate(id, true)
        // Changing the auto-update flag makes the earlier ticket stale.
        assertEquals(false, store.ticketCurrent(ticket))
        repeat(7) { store.beginSubscriptionUpdate(id, false) }
        // Seven more begins at the same clock push nextUpdateAt from one HOUR to 24 HOURs ahead.
        assertEquals(time + 24 * hour, store.profile(id)["nextUpdateAt"])
        val manual = store.updateTicket(id)
        store.update(id, SubscriptionFetcher.Download(working, null, null, null), resolved, candidate)
        // An update finished after the manual ticket was taken makes that ticket stale, so
        // applying resources with it gives cancelled.
        assertEquals(false, store.ticketCurrent(manual))
        assertEquals("cancelled", code { store.applyResources(manual, working, resolved, candidate) })
    }

    @Test
    fun resourceRules() {
        val spec = ResourceStore.Spec("rule-provider", "ads", "https://panel.example/ads.txt", "domain", "text", 60)
        val twin = spec.copy(name = "ads2", interval = 0)
        // The specs differ only in name and interval; merge keeps a single entry with the first
        // one's name, ads2, and interval 60 instead of 0.
        assertEquals(listOf(twin.copy(interval = 60)), ResourceStore.merge(listOf(twin, spec)))
        // Every request through this fetcher gets a 404 from failing(), so no network is touched.
        val resources = ResourceStore(context, SubscriptionFetcher(open = { failing(it.toURL()) }), { time })
        assertTrue(resources.isDue(spec, null))
        // A version stamped 59,999 ms ago is not due and one from 60,000 ms ago is, so interval 60
        // is checked as 60,000 ms.
        assertEquals(false, resources.isDue(spec, ResourceStore.Version("h", "p", 1, time - 59_999)))
        assertTrue(resources.isDue(spec, ResourceStore.Version("h", "p", 1, time - 60_000)))
        // Interval 0 is never due by time, even for a version stamped 0.
        assertEquals(false, resources.isDue(spec.copy(interval = 0), ResourceStore.Version("h", "p", 1, 0)))
        val error = runCatching { resources.obtain(spec, true) }.exceptionOrNull() as ResourceException
        // The exception names the resource as kind:name.
        assertEquals(listOf("rule-provider:ads", "resource_failed"), listOf(error.resource, error.message))
    }

    @Test
    fun failedRefreshKeepsTheLastGoodVersion() {
        val folder = File(context.cacheDir, "panel").apply { mkdirs() }
        File(folder, "p.yaml").writeText("proxies:\n  - {name: x, type: socks5, server: localhost, port: 1080}\n")
        val server = PanelServer(folder).start()
        PanelServer.trust()
        val bind = Intent(context, ConfigValidationService::class.java)
        // A bind to ConfigValidationService now connects to this created service's binder.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, ConfigValidationService::class.java),
            Robolectric.buildService(ConfigValidationService::class.java, bind).create().get().onBind(bind),
        )
        val spec = ResourceStore.Spec("proxy-provider", "p", server.url() + "/p.yaml", "", "yaml", 0)
        val resources = ResourceStore(context)
        // obtain runs on a pool thread while the test thread idles the main looper until it is
        // done, so work obtain waits for on that looper can run; get() then returns the value or
        // rethrows the failure wrapped.
        fun obtain() = CompletableFuture.supplyAsync { resources.obtain(spec, true) }
            .also { while (!it.isDone) shadowOf(Looper.getMainLooper()).idle() }.get()
        val good = obtain()
        // From now on the panel answers p.yaml with status 500.
        File(folder, "p.yaml.headers").writeText("Status: 500\n")
        // The failed refresh hands back the version obtained before and marks the spec failing.
        assertEquals(good, obtain())
        assertTrue(resources.failing(spec))
        server.close()
    }

    @Test
    fun hwidReuseAndFormat() {
        val id = Hwid.INSTANCE.id(context)
        // 36 characters of lowercase hex and dashes, the length of a UUID's text form.
        assertTrue(id.matches(Regex("[0-9a-f-]{36}")))
        assertEquals(id, Hwid.INSTANCE.id(context))
        File(context.noBackupFilesDir, "hwid").writeText("short")
        // A stored value not of that form is replaced rather than reused.
        assertNotEquals("short", Hwid.INSTANCE.id(context))
        assertEquals("Android", Hwid.INSTANCE.device(context).os)
    }

    /**
     * A connection that answers 404 with no I/O: connect and disconnect do nothing.
     */
    private fun failing(url: java.net.URL) = object : HttpURLConnection(url) {
        override fun getResponseCode() = 404
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }
}
