/*
 * Checks that DiagnosticJournal entries survive a restart through FileJournalPersistence, stay
 * capped in number and keep codes instead of raw messages. It also checks that JournalCodec
 * rejects a bad header and that a failed subscription download appears in DiagnosticReport. Both
 * journals attach to the same folder, so the second one reads what the first wrote.
 */
package net.zalsarex.mihomo_vpn

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiagnosticJournalTest {
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun survivesRestartBoundedAndWithoutRawText() {
        val dir = temp.newFolder()
        val journal = DiagnosticJournal().apply { attach(FileJournalPersistence(dir)) }
        // 199 + 1 + 1 + 1 + 1 = 203 entries, since the repeated session failure below adds no
        // separate entry. The cap keeps only the newest 200, which puts the subscription entry at
        // index 196.
        repeat(199) { journal.operation("resource", "started") }
        journal.operation("subscription", "failed", "download_dns", 502, 40L)
        journal.operation("validation", "failed", "fetch https://panel.localhost/sub?key=s3cret")
        journal.probe(false, "dial tcp node.localhost:443 refused")
        journal.session(mapOf("phase" to "failed", "failureCode" to "vpn_revoked"))
        // Same phase and failure code as the previous call, so the journal does not grow, as the
        // takeLast(4) check below proves.
        journal.session(mapOf("phase" to "failed", "failureCode" to "vpn_revoked", "network" to "wifi"))
        assertTrue(journal.persistenceHealthy())

        val restarted = DiagnosticJournal().apply { attach(FileJournalPersistence(dir)) }
        assertEquals(200, restarted.snapshot().size)
        assertEquals(journal.snapshot(), restarted.snapshot())
        assertEquals(
            listOf("download_dns", "core_error", "core_error", "vpn_revoked"),
            restarted.snapshot().takeLast(4).map { it["reason"] },
        )
        assertEquals(502, restarted.snapshot()[196]["httpStatus"])
        // ISO_8859_1 maps every byte to one char, so any stored host name or URL text would be
        // found.
        assertFalse(dir.resolve("diagnostic-journal.bin").readText(Charsets.ISO_8859_1).contains("localhost"))
    }

    @Test
    fun codecRejectsBadVersionAndOversizedCount() {
        // Version 2 is refused at any count, and version 1 is refused at 201 entries, one above
        // the 200-entry cap.
        for ((version, count) in listOf(2 to 0, 1 to 201)) {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).run { writeInt(version); writeInt(count) }
            assertThrows(IllegalArgumentException::class.java) {
                JournalCodec.INSTANCE.read(ByteArrayInputStream(bytes.toByteArray()))
            }
        }
    }

    @Test
    fun reportListsFailedSubscriptionDownload() {
        val app = RuntimeEnvironment.getApplication()
        // Nothing answers on port 1, so the fetch throws and leaves a subscription failure with
        // httpStatus 0 in the journal.
        assertThrows(Exception::class.java) { VpnRuntime.fetcher(app).fetch("https://localhost:1/sub") }
        val text = DiagnosticReport.INSTANCE.text(app)
        // Passing the report as the message shows the whole text if the line is missing.
        assertTrue(text, text.contains(" code=failed stage=subscription reason=download_failed httpStatus=0 elapsedMs="))
    }
}
