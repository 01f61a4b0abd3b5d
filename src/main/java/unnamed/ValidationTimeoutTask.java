package unnamed;

import net.zalsarex.mihomo_vpn.ConfigValidationService;

/** Kind 3: the validation job ran past its deadline, so the validation process ends. */
public final class ValidationTimeoutTask implements Runnable {
    private final int kind;

    public ValidationTimeoutTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) {
            ConfigValidationService.killProcess();
            return;
        }
        throw new IllegalStateException("unknown kind " + kind);
    }
}
