/*
 * Provides a persistent random device identifier and the device fields sent with subscription
 * requests. id() reads a stored ID from the no-backup files directory and returns it if it is
 * valid. Otherwise it writes a new random UUID atomically and returns that. device() combines this
 * ID with the cleaned-up Android release and device model.
 */
package net.zalsarex.mihomo_vpn;

import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import unnamed.FailureResult;
import unnamed.FileUtils;
import unnamed.RegexMatcher;
import unnamed.StringOps;
import unnamed.TextEncoding;

public final class Hwid {
    public static final Hwid INSTANCE = new Hwid();
    /**
     * A UUID string is 36 hex digits and hyphens, so a generated ID passes this check on the next
     * read.
     */
    private static final RegexMatcher FORMAT = new RegexMatcher("[a-zA-Z0-9=-]{10,64}");
    private Hwid() {
    }

    public SubscriptionFetcher.Device device(Context context) {
        return new SubscriptionFetcher.Device(id(context), "Android", headerValue(Build.VERSION.RELEASE), headerValue(Build.MODEL));
    }

    /**
     * Keeps only printable ASCII (32 to 126), trims, and cuts to 64 characters. "Pixel\n 7"
     * becomes "Pixel 7", while null or a model name in only non-ASCII letters becomes "unknown".
     */
    private String headerValue(String str) {
        if (str == null) {
            str = "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (32 <= ch && ch < 127) {
                sb.append(ch);
            }
        }

        String string = sb.toString();
        String string2 = StringOps.take(64, StringOps.trim(string).toString());
        int length = string2.length();
        return length == 0 ? "unknown" : string2;
    }

    /**
     * Synchronized so that two concurrent first calls cannot each generate and store a different
     * ID.
     */
    public synchronized String id(Context context) {
        try {
            // Android leaves this directory out of automatic backups, so a restored install does
            // not inherit the ID.
            File noBackupFilesDir = context.getNoBackupFilesDir();
            noBackupFilesDir.getClass();
            File file = FileUtils.resolve(noBackupFilesDir, "hwid");
            AtomicFile atomicFile = new AtomicFile(file);
            Object stored;
            try {
                // A missing file, a read error or content that fails FORMAT all lead to a fresh ID
                // that overwrites the file.
                byte[] content = atomicFile.readFully();
                stored = StringOps.trim(new String(content, TextEncoding.charset)).toString();
            } catch (Throwable th) {
                stored = new FailureResult(th);
            }

            if (stored instanceof FailureResult) {
                stored = null;
            }

            String str = (String) stored;
            String str2 = (str == null || !FORMAT.matches(str)) ? null : str;
            if (str2 != null) {
                return str2;
            }

            String string = UUID.randomUUID().toString();
            FileOutputStream stream = atomicFile.startWrite();
            try {
                byte[] bytes = string.getBytes(TextEncoding.charset);
                stream.write(bytes);
                atomicFile.finishWrite(stream);
                return string;
            } catch (Exception e) {
                // The partial write is discarded and the exception reaches the caller through
                // rethrow().
                atomicFile.failWrite(stream);
                throw e;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
