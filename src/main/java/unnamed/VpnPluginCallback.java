package unnamed;

import net.zalsarex.mihomo_vpn.MihomoVpnPlugin;
import net.zalsarex.mihomo_vpn.PreparedConfig;
import net.zalsarex.mihomo_vpn.ResourceStore;

/**
 * Kind 0 passes first, second and p3 to i02.a and returns unit. Kind 1 and every other value
 * forward the three arguments to the plugin; arguments of the wrong type fail with
 * ClassCastException.
 */
public final class VpnPluginCallback implements q30 {
    public final int kind;
    public final Object first;
    public final Object second;

    public VpnPluginCallback(final int kind, final Object first, final Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object a(final Object p1, final Object p2, final Object p3) {
        switch (this.kind) {
            case 0: {
                final b30 block = (b30) this.first;
                final Object second = this.second;
                final Throwable t = (Throwable)p1;
                i02.a(block, second, (qn)p3);
                return b41.a;
            }
            case 1: {
                return MihomoVpnPlugin.onConfigPrepared((MihomoVpnPlugin)this.first, (lf0)this.second, (String)p1, (ResourceStore.Resolved)p2, (PreparedConfig)p3);
            }
            default: {
                return MihomoVpnPlugin.onConfigReady((MihomoVpnPlugin)this.first, (wo0)this.second, (String)p1, (ResourceStore.Resolved)p2, (PreparedConfig)p3);
            }
        }
    }
}
