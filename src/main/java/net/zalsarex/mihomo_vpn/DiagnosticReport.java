/*
 * Builds a plain-text diagnostic report and hands it out through the clipboard or as a share
 * intent. text() assembles the report from three sources: the client identity map, the VPN state
 * machine snapshot and the journal entries, which are sanitized again here. copy() and
 * shareIntent() take that finished string and do no formatting of their own. shareIntent() writes
 * the string to a new file in a cache subdirectory, trimming older report files first. It returns
 * a send intent whose content URI the receiving app is allowed to read.
 */
package net.zalsarex.mihomo_vpn;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import unnamed.ArrayUtils;
import unnamed.Closeables;
import unnamed.CollectionUtils;
import unnamed.Failures;
import unnamed.FileUtils;
import unnamed.ListUtils;
import unnamed.MapUtils;
import unnamed.SharedFileProvider;
import unnamed.TextEncoding;

/**
 * Stateless singleton: everything the report needs is read from the context, the runtime
 * singletons or the cache directory at call time.
 */
public final class DiagnosticReport {
    public static final DiagnosticReport INSTANCE = new DiagnosticReport();
    private DiagnosticReport() {
    }

    /**
     * Replaces whatever is on the primary clipboard with the report as plain text under a fixed
     * label.
     */
    public final void copy(Context context, String str) {
        context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Examplevpn diagnostics", str));
    }

    /**
     * Checked exceptions, such as IO failures while writing the file, leave through rethrow()
     * unchanged instead of being wrapped.
     */
    public final Intent shareIntent(Context context, String str) {
        try {
            File file = FileUtils.resolve(context.getCacheDir(), "diagnostic-reports");
            // mkdirs() also returns false when the directory already exists, so isDirectory()
            // separates that normal case from a real failure.
            if (!file.mkdirs() && !file.isDirectory()) {
                Failures.checkFailed("Check failed.");
                return null;
            }

            File[] listFiles = file.listFiles();
            // listFiles() returns null when the directory cannot be listed; treating that as empty
            // skips pruning but still lets the new report be written.
            if (listFiles == null) {
                listFiles = new File[0];
            }
            File[] fileArr = listFiles;
            if (fileArr.length != 0) {
                fileArr = Arrays.copyOf(fileArr, fileArr.length);
                if (fileArr.length > 1) {
                    // Newest reports first.
                    Arrays.sort(fileArr, new Comparator() {
                        @Override
                        public int compare(Object obj, Object obj2) {
                            // The arguments are compared in reverse order, so larger lastModified
                            // values come first: times 100, 300, 200 sort to 300, 200, 100.
                            return Long.valueOf(((File) obj2).lastModified()).compareTo(Long.valueOf(((File) obj).lastModified()));
                        }
                    });
                }
            }
            // Keep the four newest reports, delete the rest.
            Iterator it = CollectionUtils.skip(4, Arrays.asList(fileArr)).iterator();
            // With six existing files the four newest are skipped and the two oldest are deleted,
            // so at most five remain once the new file is added. Failed deletes are ignored.
            while (it.hasNext()) {
                ((File) it.next()).delete();
            }

            // A random UUID gives each share its own file, so an earlier report still being read
            // by another app is not overwritten.
            File file2 = FileUtils.resolve(file, "examplevpn-diagnostics-" + UUID.randomUUID() + ".txt");

            Charset charset = TextEncoding.charset;
            FileOutputStream fileOutputStream = new FileOutputStream(file2);
            // If the write throws, the stream is closed with the original throwable before
            // rethrowing; on success it is closed normally below.
            try {
                FileUtils.writeText(fileOutputStream, str, charset);
            } catch (Throwable thrown) {
                Closeables.closeFinally(fileOutputStream, thrown);
                throw thrown;
            }
            fileOutputStream.close();

            Uri uri = SharedFileProvider.getUriForFile(context, context.getPackageName() + ".diagnostics", file2);
            Intent intent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.STREAM", uri).putExtra("android.intent.extra.SUBJECT", "Examplevpn — диагностика");
            // Setting the URI as ClipData as well lets FLAG_GRANT_READ_URI_PERMISSION give the
            // receiving app read access to it.
            intent.setClipData(ClipData.newRawUri("Diagnostics", uri));
            // Without this grant the receiving app could not open the provider URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Timestamps are ISO-8601 in UTC with milliseconds; epoch 0 formats as
     * 1970-01-01T00:00:00.000Z.
     */
    public final String text(Context context) {
        Map infoMap = ClientIdentity.INSTANCE.info(context);
        Map<String, Object> mapSnapshot = VpnRuntime.INSTANCE.getMachine().snapshot();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("Examplevpn diagnostic report v1\n");
        sb.append("UTC: ").append(simpleDateFormat.format(new Date()));
        sb.append('\n');
        // Identity fields are printed as "key: value" lines in this fixed order, whatever the
        // map's own order.
        Iterator it = ListUtils.of(new String[]{"appVersion", "appBuild", "coreVersion", "androidVersion", "androidApiLevel", "manufacturer", "deviceModel", "userAgent"}).iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            sb.append(str + ": " + MapUtils.lookup(str, infoMap)).append('\n');
        }

        // The phase is printed only if it is one of the listed states. A missing value, or any
        // other value, prints "unknown", so arbitrary snapshot contents cannot reach the report.
        Object obj = CollectionUtils.contains(ArrayUtils.toSet(new String[]{"disconnected", "requestingPermission", "starting", "running", "stopping", "failed"}), mapSnapshot.get("phase")) ? mapSnapshot.get("phase") : null;
        if (obj == null) {
            obj = "unknown";
        }

        // The same allow-list rule applies to the network type.
        Object obj2 = CollectionUtils.contains(ArrayUtils.toSet(new String[]{"wifi", "cellular", "ethernet", "none", "other"}), mapSnapshot.get("network")) ? mapSnapshot.get("network") : null;
        if (obj2 == null) {
            obj2 = "unknown";
        }

        sb.append("VPN: " + obj + "; network: " + obj2).append('\n');
        VpnRuntime vpnRuntime = VpnRuntime.INSTANCE;
        sb.append("Journal persistence: " + (vpnRuntime.getJournal().persistenceHealthy() ? "available" : "unavailable") + "\n").append("Only technical events; subscription links, keys, HWID, hosts and raw core logs are excluded.\n\n");

        List<Map<String, Object>> listSnapshot = vpnRuntime.getJournal().snapshot();
        Iterator it2 = listSnapshot.iterator();
        while (it2.hasNext()) {
            // Rows for which sanitize returns null are left out of the report.
            Map<String, Object> map = (Map) DiagnosticJournal.Companion.sanitize$net_zalsarex_mihomo_vpn_mihomo_vpn_release((Map<String, ? extends Object>) it2.next());
            if (map != null) {
                Object timestamp = map.get("timestamp");
                // Each kept row must have a Long timestamp: a missing one throws
                // NullPointerException here, and a non-Long throws ClassCastException on the next
                // line.
                timestamp.getClass();
                sb.append(simpleDateFormat.format(new Date(((Long) timestamp).longValue())));
                // A row prints as one line, for example "1970-01-01T00:00:00.000Z code=x stage=y
                // reason=z httpStatus=0 elapsedMs=5".
                Iterator it3 = ListUtils.of(new String[]{"code", "stage", "reason", "httpStatus", "elapsedMs"}).iterator();
                while (it3.hasNext()) {
                    String str2 = (String) it3.next();
                    sb.append(" " + str2 + "=" + MapUtils.lookup(str2, map));
                }

                sb.append('\n');
            }
        }

        return sb.toString();
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown as is. The
        // RuntimeException return type only lets callers write "throw rethrow(th)".
        throw (T) thrown;
    }
}
