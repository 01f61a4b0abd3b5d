package unnamed;

import net.zalsarex.mihomo_vpn.AppUpdateInstaller;

/**
 * Lambda class: kind 0 turns a byte into two hex digits.
 */
public final class ByteHexTransform {
    private final int kind;

    public ByteHexTransform(int kind) {
        this.kind = kind;
    }

    public CharSequence invoke(byte b) {
        if (kind == 0) {
            return AppUpdateInstaller.hexByte(b);
        }
        throw new IllegalStateException("unknown kind " + kind);
    }
}
