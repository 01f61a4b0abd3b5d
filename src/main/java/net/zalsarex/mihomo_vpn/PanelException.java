/*
 * An IllegalStateException that carries a message together with a PanelInfo and an optional Usage
 * from SubscriptionFetcher, both exposed through getters.
 */
package net.zalsarex.mihomo_vpn;

import unnamed.DefaultsMarker;

public final class PanelException extends IllegalStateException {
    private final SubscriptionFetcher.PanelInfo info;
    private final SubscriptionFetcher.Usage usage;

    public PanelException(String str, SubscriptionFetcher.PanelInfo panelInfo, SubscriptionFetcher.Usage usage) {
        super(str);
        this.info = panelInfo;
        this.usage = usage;
    }

    public PanelException(String str, SubscriptionFetcher.PanelInfo panelInfo) {
        this(str, panelInfo, null);
    }

    // Default-argument form: usage becomes null when bit 4 of mask is set.
    public PanelException(String str, SubscriptionFetcher.PanelInfo panelInfo, SubscriptionFetcher.Usage usage, int mask, DefaultsMarker marker) {
        this(str, panelInfo, (mask & 4) != 0 ? null : usage);
    }

    public SubscriptionFetcher.PanelInfo getInfo() {
        return this.info;
    }

    public SubscriptionFetcher.Usage getUsage() {
        return this.usage;
    }
}
