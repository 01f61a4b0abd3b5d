package unnamed;

import net.zalsarex.mihomo_vpn.FileJournalPersistence;
import net.zalsarex.mihomo_vpn.ProfileEvents;

/** Lambda class: kind 5 is the journal's flush task, kind 6 the profile change dispatch. */
public final class LambdaTask implements Runnable {
    private final int kind;

    public LambdaTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5:
                FileJournalPersistence.runFlushTask();
                return;
            case 6:
                ProfileEvents.runChanged();
                return;
            default:
                throw new IllegalStateException("unknown kind " + kind);
        }
    }
}
