/*
 * Runs ResourceWorker's periodic job under a test WorkManager and checks what it does to stored
 * subscriptions and to pinned provider objects served by a PanelServer. Setup binds the validation
 * service in process and schedules the unique work. subscribe imports a profile under a clock
 * moved back in time, so the profile can look due. runWork then marks the period and the
 * constraints as met through the test driver; the synchronous executor runs the worker inside
 * those driver calls. Anything that waits on the validator runs through offMain while the main
 * looper is drained.
 */
package net.zalsarex.mihomo_vpn

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.panel.PanelServer

@RunWith(RobolectricTestRunner::class)
class ResourceWorkerTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: PanelServer

    @Before
    fun setUp() {
        server = PanelServer(folder.root).start()
        PanelServer.trust()
        val bind = Intent(app, ConfigValidationService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ConfigValidationService::class.java),
            Robolectric.buildService(ConfigValidationService::class.java, bind).create().get().onBind(bind),
        )
        // With a synchronous executor, the work runs to completion inside the driver calls in
        // runWork.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Scheduling once here leaves exactly one unique work item, which runWork picks with
        // single().
        ResourceWorker.schedule(app)
    }

    @After
    fun tearDown() {
        server.close()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    private fun serve(name: String, text: String) = File(folder.root, name).writeText(text)

    // Runs off the main thread while the main looper carries the validator's replies.
    private fun <T> offMain(block: () -> T): T {
        // Unlike ConfigCoreTest's helper, a failure here surfaces from get wrapped in an
        // ExecutionException.
        val run = CompletableFuture.supplyAsync { block() }
        while (!run.isDone) shadowOf(Looper.getMainLooper()).idle()
        return run.get()
    }

    /** A subscription imported from the panel as it was [hoursAgo] hours ago. */
    private fun subscribe(name: String, text: String, hoursAgo: Long = 0): String {
        serve(name, text)
        // With hoursAgo 25, every time the stores record is 25 hours old, past the 24-hour next
        // update checked below; 0 keeps the profile fresh.
        val clock = { System.currentTimeMillis() - hoursAgo * SubscriptionSchedule.HOUR }
        val resources = ResourceStore(app)
        val url = server.url() + "/" + name
        return offMain {
            val download = VpnRuntime.fetcher(app).fetch(url)
            // prepare resolves resources and compiles the downloaded text, then hands both to the
            // callback that stores the subscription under the same shifted clock.
            ProfileUpdates(app, resources, clock).prepare(download.text, false, RoutingSettings.decode(null)) { _, resolved, candidate ->
                ConfigStore(app, clock, resources).importSubscription(url, null, true, download, resolved, candidate)
            }["id"] as String
        }
    }

    private fun runWork() {
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ResourceWorker.NAME).get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        offMain {
            // The periodic work runs only once both its period delay and its constraints are
            // marked met, and it calls the validator, hence offMain.
            driver.setPeriodDelayMet(id)
            driver.setAllConstraintsMet(id)
        }
    }

    private fun profile(id: String) = ConfigStore(app).profile(id)

    @Test
    fun periodicWorkUpdatesDueSubscriptionsAndRecordsFailures() {
        val one = "socks5://localhost:1080#a\n"
        // The served text grows from one share link to two, so an applied update shows as two
        // nodes.
        val two = one + "socks5://localhost:1081#b\n"
        val due = subscribe("due", one, 25)
        val fresh = subscribe("fresh", one)
        val failing = subscribe("failing", one, 25)
        val refused = subscribe("refused", one, 25)
        serve("due", two)
        serve("fresh", two)
        // One byte over the fetch limit makes this download fail.
        serve("failing", "#".repeat(SubscriptionFetcher.MAX_BYTES + 1))
        // This header file turns the refused subscription's next fetch into a 403 with the
        // device-limit flag.
        serve("refused.headers", "Status: 403\nx-hwid-max-devices-reached: true\n")
        val before = System.currentTimeMillis()

        runWork()

        val updated = profile(due)
        assertEquals(2, updated["revision"])
        // The due subscription took the new text: revision 1 becomes 2, and the node count becomes
        // 2.
        assertEquals(2, updated["nodes"])
        assertTrue(updated["nextUpdateAt"] as Long >= before + 24 * SubscriptionSchedule.HOUR)
        // The fresh subscription was not due, so it keeps revision 1 with one node.
        assertEquals(listOf(1, 1), profile(fresh).let { listOf(it["revision"], it["nodes"]) })
        // A failed fetch retries an hour later; a device limit pushes the next attempt a day back.
        val failed = profile(failing)
        assertEquals(listOf(true, "download_too_large"), listOf(failed["updateFailed"], failed["updateError"]))
        // The retry lands about one hour after the failed attempt, between one hour past the start
        // and one hour past now.
        assertTrue(failed["nextUpdateAt"] as Long in before + SubscriptionSchedule.HOUR..System.currentTimeMillis() + SubscriptionSchedule.HOUR)
        val denied = profile(refused)
        // The device limit is reported as panelError device_limit, and revision 1 stays unchanged.
        assertEquals(listOf(true, "device_limit", 1), listOf(denied["updateFailed"], denied["panelError"], denied["revision"]))
        assertTrue(denied["nextUpdateAt"] as Long >= before + 24 * SubscriptionSchedule.HOUR)
    }

    @Test
    fun resourceRefreshRepinsChangedProviderAndCollectsTheOldObject() {
        serve("p.yaml", "proxies:\n  - {name: x, type: socks5, server: localhost, port: 1080}\n")
        // The provider is fetched from p.yaml on the panel and pinned when the profile is
        // imported.
        val id = subscribe("sub", "proxy-providers:\n  p: {type: http, url: \"{panel}/p.yaml\", interval: 1}\n")
        // Each pin is stored per profile, under a key such as proxy-provider:p, together with the
        // hash of the stored object.
        val pins = File(app.filesDir, "mihomo/profiles/$id/resources.json")
        val old = JSONObject(pins.readText()).getJSONObject("proxy-provider:p").getString("hash")
        serve("p.yaml", "proxies:\n  - {name: y, type: socks5, server: localhost, port: 1081}\n")
        Thread.sleep(1_100) // the provider's interval of one second passes

        runWork()

        val hash = JSONObject(pins.readText()).getJSONObject("proxy-provider:p").getString("hash")
        // Changed provider content gets a new hash, and the profile moves to revision 2.
        assertNotEquals(old, hash)
        assertEquals(2, profile(id)["revision"])
        // The object under the old hash is removed from the cache, and the new one is stored under
        // its own hash.
        assertFalse(File(app.filesDir, "mihomo/cache/objects/$old").exists())
        assertTrue(File(app.filesDir, "mihomo/cache/objects/$hash").isFile)
    }
}
