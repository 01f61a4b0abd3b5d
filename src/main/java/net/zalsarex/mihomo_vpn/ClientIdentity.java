/*
 * Collects app and device details for display and for the client User-Agent. Every text field goes
 * through safeInfo, while userAgent is built from the raw version strings by ClientIdentityKt,
 * which checks its own tokens.
 */
package net.zalsarex.mihomo_vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.IOException;
import java.util.Map;

import net.zalsarex.mihomocore.Mihomocore;

import unnamed.KeyValuePair;
import unnamed.MapUtils;
import unnamed.StringOps;

public final class ClientIdentity {
    public static final ClientIdentity INSTANCE = new ClientIdentity();

    private ClientIdentity() {
    }

    /**
     * Keeps only printable ASCII (space through '~') and cuts the result to 80 characters, so
     * "Pixel 7\n" becomes "Pixel 7" and accented letters are dropped. Null becomes "".
     */
    private final String safeInfo(String str) throws IOException {
        if (str == null) {
            str = "";
        }
        StringBuilder sb = new StringBuilder();
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char charValue = str.charAt(i);
            if (' ' <= charValue && charValue < 127) {
                sb.append(charValue);
            }
        }
        return StringOps.take(80, sb.toString());
    }

    public final Map<String, Object> info(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int apiLevel = Build.VERSION.SDK_INT;
            long longVersionCode = apiLevel >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            String str = packageInfo.versionName;
            if (str == null) {
                str = "";
            }
            String coreVersion = Mihomocore.version();
            // clientUserAgent receives the unfiltered versionName and core version, because it
            // replaces any invalid token with "unknown" itself.
            return MapUtils.fromPairs(new KeyValuePair("appVersion", safeInfo(str)), new KeyValuePair("appBuild", Long.valueOf(longVersionCode)), new KeyValuePair("coreVersion", safeInfo(coreVersion)), new KeyValuePair("androidVersion", safeInfo(Build.VERSION.RELEASE)), new KeyValuePair("androidApiLevel", Integer.valueOf(apiLevel)), new KeyValuePair("manufacturer", safeInfo(Build.MANUFACTURER)), new KeyValuePair("deviceModel", safeInfo(Build.MODEL)), new KeyValuePair("userAgent", ClientIdentityKt.clientUserAgent(str, longVersionCode, coreVersion, apiLevel)));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final String userAgent(Context context) {
        // Builds the whole info map, calling the core for its version, just to return one entry.
        return (String) MapUtils.getValue("userAgent", info(context));
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
