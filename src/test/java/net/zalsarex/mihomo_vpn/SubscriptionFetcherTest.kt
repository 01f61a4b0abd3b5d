/*
 * Tests SubscriptionFetcher against a local PanelServer serving files from a fresh temporary
 * folder, where NAME.headers beside a file gives its response headers, a Status line included.
 * Each test starts its own server and calls PanelServer.trust() before fetching, and the server is
 * closed afterwards.
 */
package net.zalsarex.mihomo_vpn

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import standin.panel.PanelServer

class SubscriptionFetcherTest {
    @get:Rule val temp = TemporaryFolder()
    private lateinit var folder: File
    private lateinit var panel: PanelServer

    @Before
    fun start() {
        folder = temp.newFolder()
        panel = PanelServer(folder).start()
        PanelServer.trust()
    }

    @After
    fun stop() = panel.close()

    private fun serve(name: String, body: String, headers: String) {
        folder.resolve(name).writeText(body)
        folder.resolve("$name.headers").writeText(headers)
    }

    @Test
    fun readsUsageAndTitleAndRefusesSpentOrOversizedSubscriptions() {
        // Usage comes from Subscription-Userinfo, and the expected title is the UTF-8
        // percent-decoded filename* value, not the plain filename.
        serve(
            "sub", "proxies: []\n",
            "Subscription-Userinfo: upload=1; download=2; total=10; expire=4102444800\n" +
                "Content-Disposition: attachment; filename=\"sub.yaml\"; filename*=UTF-8''Caf%C3%A9%20VPN",
        )
        val download = SubscriptionFetcher().fetch("${panel.url()}/sub")
        assertEquals(SubscriptionFetcher.Usage(1, 2, 10, 4102444800), download.usage)
        assertEquals("Café VPN", download.title)

        for ((userinfo, code) in listOf(
            "upload=6; download=4; total=10" to "traffic_exhausted",
            "total=10; expire=1700000000" to "subscription_expired",
        )) {
            serve("sub", "proxies: []\n", "Subscription-Userinfo: $userinfo")
            assertEquals(code, assertThrows(PanelException::class.java) {
                SubscriptionFetcher().fetch("${panel.url()}/sub")
            }.message)
        }

        folder.resolve("big").writeBytes(ByteArray(SubscriptionFetcher.MAX_BYTES + 1) { 'a'.code.toByte() })
        // One byte over MAX_BYTES fails as IllegalStateException, not as PanelException.
        assertEquals("download_too_large", assertThrows(IllegalStateException::class.java) {
            SubscriptionFetcher().fetch("${panel.url()}/big")
        }.message)
    }

    @Test
    fun sendsDeviceHeadersOnlyToTheSubscriptionsOrigin() {
        val other = PanelServer(folder).start()
        try {
            // The 302 points at the other server, which shares this folder and so serves sub; the
            // device headers must reach only the first host.
            serve("moved", "", "Status: 302\nLocation: ${other.url()}/sub")
            folder.resolve("sub").writeText("proxies: []\n")
            SubscriptionFetcher().fetch("${panel.url()}/moved", SubscriptionFetcher.Device("hw1", "Android", "15", "Pixel 9"))
            val names = listOf("x-hwid", "x-device-os", "x-ver-os", "x-device-model")
            assertEquals(listOf("hw1", "Android", "15", "Pixel 9"), names.map { panel.lastRequest().header(it) })
            assertEquals(listOf(null, null, null, null), names.map { other.lastRequest().header(it) })
        } finally {
            other.close()
        }
    }

    @Test
    fun downloadHashesTheBytesAndKeepsTheStoredVersionWhenNotModified() {
        serve("rules", "abc", "ETag: \"v1\"")
        val fetcher = SubscriptionFetcher()
        val stored = temp.newFile()
        val first = fetcher.download("${panel.url()}/rules", stored, 1024)
        // The SHA-256 of the three bytes abc, in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", first.hash)

        val again = fetcher.download("${panel.url()}/rules", temp.newFile(), 1024, validators = first.validators)
        // The first ETag goes back as If-None-Match; the test expects no hash, the same validators
        // and the earlier file still holding abc.
        assertEquals("\"v1\"", panel.lastRequest().header("If-None-Match"))
        assertNull(again.hash)
        assertEquals(first.validators, again.validators)
        assertEquals("abc", stored.readText())
    }
}
