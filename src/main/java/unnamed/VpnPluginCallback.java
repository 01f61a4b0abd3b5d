package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import io.flutter.plugin.common.MethodCall;
import net.zalsarex.mihomo_vpn.MihomoVpnPlugin;
import net.zalsarex.mihomo_vpn.PreparedConfig;
import net.zalsarex.mihomo_vpn.ResourceStore;

/**
 * Kind 0 starts first as a coroutine on second with p3 as completion and returns unit. Kind 1 and every other value
 * forward the three arguments to the plugin; arguments of the wrong type fail with
 * ClassCastException.
 */
public final class VpnPluginCallback implements Function3 {
    public final int kind;
    public final Object first;
    public final Object second;

    public VpnPluginCallback(final int kind, final Object first, final Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(final Object p1, final Object p2, final Object p3) {
        switch (this.kind) {
            case 0: {
                final Function2 block = (Function2) this.first;
                final Object second = this.second;
                final Throwable t = (Throwable)p1;
                ContinuationKt.startCoroutine(block, second, (Continuation) p3);
                return Unit.INSTANCE;
            }
            case 1: {
                return MihomoVpnPlugin.onConfigPrepared((MihomoVpnPlugin)this.first, (MethodCall)this.second, (String)p1, (ResourceStore.Resolved)p2, (PreparedConfig)p3);
            }
            default: {
                return MihomoVpnPlugin.onConfigReady((MihomoVpnPlugin)this.first, (String)this.second, (String)p1, (ResourceStore.Resolved)p2, (PreparedConfig)p3);
            }
        }
    }
}
