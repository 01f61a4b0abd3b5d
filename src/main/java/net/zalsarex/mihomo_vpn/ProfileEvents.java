package net.zalsarex.mihomo_vpn;

import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.Callback;
import unnamed.LambdaTask;

/**
 * Broadcasts profile-change notifications to registered callbacks.
 */
public final class ProfileEvents {
    public static final ProfileEvents INSTANCE = new ProfileEvents();
    /**
     * Copy-on-write: callbacks may add or remove listeners during dispatch without errors. A
     * listener is registered only once.
     */
    private static final CopyOnWriteArraySet<Callback> listeners = new CopyOnWriteArraySet<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private ProfileEvents() {
    }

    // Entry point for the task posted by changed().
    public static void runChanged() {
        dispatchChanged();
    }

    public void add(Callback listener) {
        listeners.add(listener);
    }

    /**
     * Callable from any thread. Callbacks run later on the main thread.
     */
    public void changed() {
        main.post(new LambdaTask(6));
    }

    private static final void dispatchChanged() {
        Iterator<Callback> it = listeners.iterator();
        while (it.hasNext()) {
            it.next().invoke();
        }
    }

    public void remove(Callback listener) {
        listeners.remove(listener);
    }
}
