/*
 * Encodes and decodes journal rows in a versioned binary layout. The layout is an int version (1),
 * an int row count, then for each row a long timestamp, UTF strings code, reason and stage, an int
 * httpStatus and a long elapsedMs. Both directions run rows through DiagnosticJournal sanitize and
 * drop the ones it rejects. Both also bound the count to 200.
 */
package net.zalsarex.mihomo_vpn;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.CollectionUtils;
import unnamed.Failures;
import unnamed.MapUtils;
import unnamed.ValuePair;

public final class JournalCodec {
    public static final JournalCodec INSTANCE = new JournalCodec();
    private JournalCodec() {}

    /**
     * A wrong version or a count outside 0..200 fails the requirement, a short stream throws
     * EOFException, and any bytes after the last row are ignored.
     */
    public List<Map<String, Object>> read(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        int version = dataInputStream.readInt();
        if (version != 1) {
            Failures.requireFailed("Failed requirement.");
            return null;
        }

        int count = dataInputStream.readInt();
        if (count < 0 || count >= 201) {
            Failures.requireFailed("Failed requirement.");
            return null;
        }

        // The count is checked before this allocation, so a corrupted header cannot ask for a huge
        // list.
        ArrayList<Map<String, Object>> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Fields are read in exactly the order write() emits them; reading them in any other
            // order would misparse every later field.
            rows.add(MapUtils.fromPairs(new ValuePair[]{new ValuePair("timestamp", dataInputStream.readLong()), new ValuePair("code", dataInputStream.readUTF()), new ValuePair("reason", dataInputStream.readUTF()), new ValuePair("stage", dataInputStream.readUTF()), new ValuePair("httpStatus", dataInputStream.readInt()), new ValuePair("elapsedMs", dataInputStream.readLong())}));
        }

        DiagnosticJournal.Companion companion = DiagnosticJournal.Companion;
        ArrayList<Map<String, Object>> sanitized = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> map = companion.sanitize$net_zalsarex_mihomo_vpn_mihomo_vpn_release(row);
            if (map != null) {
                sanitized.add(map);
            }
        }
        return sanitized;
    }

    public void write(OutputStream outputStream, List<? extends Map<String, ? extends Object>> list) throws IOException {
        DiagnosticJournal.Companion companion = DiagnosticJournal.Companion;
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        // Only the first 200 entries are considered, and sanitize can drop more. If 250 entries
        // come in and 3 of the first 200 are rejected, the header says 197.
        for (Map entry : (Iterable<Map>) CollectionUtils.limitTo(200, list)) {
            Map<String, Object> map = companion.sanitize$net_zalsarex_mihomo_vpn_mihomo_vpn_release(entry);
            if (map != null) {
                rows.add(map);
            }
        }
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        dataOutputStream.writeInt(1);
        // The count is taken after filtering, so it always equals the number of rows written
        // below.
        dataOutputStream.writeInt(rows.size());
        for(Map<String, Object> row : rows){
            // Every field must be present with the exact type: a missing value throws at
            // getClass() and a wrong type at the cast. Such a failure leaves a partial stream that
            // the caller must discard.
            Object timestamp = row.get("timestamp");
            timestamp.getClass();
            dataOutputStream.writeLong(((Long) timestamp).longValue());

            Object code = row.get("code");
            code.getClass();
            dataOutputStream.writeUTF((String) code);

            Object reason = row.get("reason");
            reason.getClass();
            dataOutputStream.writeUTF((String) reason);

            Object stage = row.get("stage");
            stage.getClass();
            dataOutputStream.writeUTF((String) stage);

            Object httpStatus = row.get("httpStatus");
            httpStatus.getClass();
            dataOutputStream.writeInt(((Integer) httpStatus).intValue());

            Object elapsedMs = row.get("elapsedMs");
            elapsedMs.getClass();
            dataOutputStream.writeLong(((Long) elapsedMs).longValue());
        }

        // Flushes without closing; the caller keeps ownership of the stream.
        dataOutputStream.flush();
    }
}
