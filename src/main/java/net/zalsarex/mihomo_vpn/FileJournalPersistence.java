/*
 * Persists the diagnostic journal to an AtomicFile and does the writes on one background thread.
 * save() records only the newest list and queues a save task when none is queued. That task keeps
 * encoding whatever list is pending until nothing remains, so a burst of saves costs fewer writes
 * and the last list wins. flush() queues a no-op behind the writes and waits for it, while load()
 * reads on the caller's thread. The volatile healthy flag turns false on any failed load, write or
 * flush, and true again after a successful write.
 */
package net.zalsarex.mihomo_vpn;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import unnamed.BoundLambdaTask;
import unnamed.Closeables;
import unnamed.FileUtils;
import unnamed.ImmutableEmptyList;
import unnamed.LambdaTask;

public final class FileJournalPersistence implements JournalPersistence {
    private final AtomicFile file;
    /**
     * A single thread keeps writes from overlapping and runs queued tasks in submission order,
     * which flush() relies on.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile boolean healthy = true;
    /**
     * Guarded by this object's monitor together with scheduled; holds the newest list not yet
     * taken by the save task.
     */
    private List<? extends Map<String, ? extends Object>> pending;
    /**
     * True from the moment a save task is queued until that task finds nothing pending, so at most
     * one save task is queued or running.
     */
    private boolean scheduled;

    public FileJournalPersistence(File file) {
        this.file = new AtomicFile(FileUtils.resolve(file, "diagnostic-journal.bin"));
    }

    // Entry point for the task queued by flush().
    public static void runFlushTask() {
        flushTask();
    }

    // Entry point for the task queued by save().
    public static void runSaveTask(FileJournalPersistence persistence) {
        saveTask(persistence);
    }

    // No-op queued behind pending writes so flush() can wait for them.
    private static final void flushTask() {
    }

    @Override
    public boolean flush() {
        try {
            // The no-op can only run after every task queued before it. Waiting more than five
            // seconds, an interrupt or a rejection marks the journal unhealthy.
            writer.submit(new LambdaTask(5)).get(5L, TimeUnit.SECONDS);
            return getHealthy();
        } catch (Exception unused) {
            healthy = false;
            return false;
        }
    }

    @Override
    public boolean getHealthy() {
        return healthy;
    }

    @Override
    public List<Map<String, Object>> load() {
        ImmutableEmptyList empty = ImmutableEmptyList.INSTANCE;
        try {
            // Having neither the base file nor its backup is the normal empty case and leaves the
            // healthy flag unchanged.
            if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) return empty;
            // Either file larger than 262144 bytes (256 KiB) is refused; the exception is caught
            // below, so the load returns an empty list and marks the journal unhealthy.
            if (file.getBaseFile().length() > 262144 || new File(file.getBaseFile().getPath() + ".bak").length() > 262144)
                throw new IllegalArgumentException("Failed requirement.");
            // AtomicFile.openRead() first restores the backup over the base file when a backup
            // exists.
            FileInputStream stream = file.openRead();
            List<Map<String, Object>> list;
            try {
                list = JournalCodec.INSTANCE.read(stream);
            } catch (Throwable thrown) {
                Closeables.closeFinally(stream, thrown);
                throw thrown;
            }
            Closeables.closeFinally(stream, null);
            return list;
        } catch (Exception unused) {
            healthy = false;
            return empty;
        }
    }

    @Override
    public synchronized void save(List<? extends Map<String, ? extends Object>> list) {
        // An earlier list that the save task has not yet taken is dropped.
        pending = list;
        if (!scheduled) {
            scheduled = true;
            writer.execute(new BoundLambdaTask(9, this));
        }
    }

    private static final void saveTask(FileJournalPersistence fileJournalPersistence) {
        List<? extends Map<String, ? extends Object>> list;
        while (true) {
            // Taking and clearing pending under the same lock as save() means a list saved during
            // a write is picked up by the next pass, not lost. scheduled is cleared only once
            // nothing remains.
            synchronized (fileJournalPersistence) {
                list = fileJournalPersistence.pending;
                fileJournalPersistence.pending = null;
                if (list == null) {
                    fileJournalPersistence.scheduled = false;
                    return;
                }
            }
            try {
                FileOutputStream stream = fileJournalPersistence.file.startWrite();
                try {
                    JournalCodec.INSTANCE.write(stream, list);
                    fileJournalPersistence.file.finishWrite(stream);
                    fileJournalPersistence.healthy = true;
                } catch (Exception e) {
                    // failWrite() discards the partial file and keeps the previous contents. The
                    // loop then continues with any newer pending list.
                    fileJournalPersistence.file.failWrite(stream);
                    throw e;
                }
            } catch (Exception unused) {
                fileJournalPersistence.healthy = false;
            }
        }
    }
}
