/*
 * An IllegalStateException that names the failed resource apart from its message; the message
 * defaults to "resource_failed", and failureCode() reads getResource() as the detail.
 */
package net.zalsarex.mihomo_vpn;

import unnamed.DefaultsMarker;

public final class ResourceException extends IllegalStateException {
    private final String resource;

    /**
     * The resource comes first and the message second, the reverse of the order in which they are
     * stored.
     */
    public ResourceException(String str, String str2) {
        super(str2);
        this.resource = str;
    }

    public ResourceException(String str) {
        this(str, "resource_failed");
    }

    // Default-argument form: the message becomes "resource_failed" when bit 2 of mask is set.
    public ResourceException(String str, String str2, int mask, DefaultsMarker marker) {
        this(str, (mask & 2) != 0 ? "resource_failed" : str2);
    }

    public String getResource() {
        return this.resource;
    }
}
