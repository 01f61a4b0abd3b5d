package unnamed;

import net.zalsarex.mihomo_vpn.FileJournalPersistence;

/** Lambda class with a bound value: kind 9 is the journal's save task. */
public final class BoundLambdaTask implements Runnable {
    private final int kind;
    private final Object bound;

    public BoundLambdaTask(int kind, Object bound) {
        this.kind = kind;
        this.bound = bound;
    }

    @Override
    public void run() {
        if (kind == 9) {
            FileJournalPersistence.runSaveTask((FileJournalPersistence) bound);
            return;
        }
        throw new IllegalStateException("unknown kind " + kind);
    }
}
