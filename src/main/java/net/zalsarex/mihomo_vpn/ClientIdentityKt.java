/*
 * Builds the User-Agent from the core and app versions, the API level and the build number,
 * replacing any token that does not match a strict pattern with "unknown".
 */
package net.zalsarex.mihomo_vpn;

import java.util.regex.Pattern;

import unnamed.StringUtils;

public final class ClientIdentityKt {
    public static final String clientUserAgent(String appVersion, long build, String coreVersion, int apiLevel) {
        String clientUserAgentToken = clientUserAgentToken(StringUtils.removePrefix(coreVersion, "v"));
        // Example: core "v1.18.0", app "2.3.1", API 34, build 42 gives "clash.meta/1.18.0
        // mihomo/1.18.0 Acmevpn/2.3.1 (Android; API 34; build/42)". An API level below 24 is shown
        // as 24 and a negative build as 0.
        return "clash.meta/" + clientUserAgentToken + " mihomo/" + clientUserAgentToken + " Acmevpn/" + clientUserAgentToken(appVersion) + " (Android; API " + (apiLevel < 24 ? 24 : apiLevel) + "; build/" + (build < 0L ? 0L : build) + ')';
    }

    private static final String clientUserAgentToken(String str) {
        // The token must start with a letter or digit and be at most 64 characters from letters,
        // digits, ".", "+", "_" and "-", so "1.0 beta" (with its space) becomes "unknown".
        if (!Pattern.compile("[A-Za-z0-9][A-Za-z0-9.+_-]{0,63}").matcher(str).matches()) {
            str = null;
        }
        return str == null ? "unknown" : str;
    }
}
