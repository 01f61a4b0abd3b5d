package net.zalsarex.mihomo_vpn;

import java.util.regex.Pattern;

import unnamed.StringUtils;

public final class ClientIdentityKt {
    public static final String clientUserAgent(String str, long j, String str2, int i) {
        String clientUserAgentToken = clientUserAgentToken(StringUtils.removePrefix(str2, "v"));
        // API levels below 24 are reported as 24 and negative builds as 0.
        return "clash.meta/" + clientUserAgentToken + " mihomo/" + clientUserAgentToken + " Acmevpn/" + clientUserAgentToken(str) + " (Android; API " + (i < 24 ? 24 : i) + "; build/" + (j < 0L ? 0L : j) + ')';
    }

    private static final String clientUserAgentToken(String str) {
        // A token must start with a letter or digit and be at most 64 characters of letters,
        // digits and . + _ -. So "1.2.3" passes and "1.0 beta" becomes "unknown".
        if (!Pattern.compile("[A-Za-z0-9][A-Za-z0-9.+_-]{0,63}").matcher(str).matches()) {
            str = null;
        }
        return str == null ? "unknown" : str;
    }
}
