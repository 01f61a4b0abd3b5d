/*
 * Broadcasts a "profile changed" signal to registered no-argument callbacks on the main thread.
 * changed() can be called from any thread because it only posts a task to the main looper, and
 * that task later invokes each listener in turn. Listeners live in a copy-on-write set, so adding
 * or removing one during dispatch does not disturb the iteration already running.
 */
package net.zalsarex.mihomo_vpn;

import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import unnamed.LambdaTask;

public final class ProfileEvents {
    public static final ProfileEvents INSTANCE = new ProfileEvents();
    /**
     * Set semantics: adding the same listener instance twice registers it once.
     */
    private static final CopyOnWriteArraySet<Function0<Unit>> listeners = new CopyOnWriteArraySet<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private ProfileEvents() {
    }

    // Entry point for the task posted by changed().
    public static void runChanged() {
        dispatchChanged();
    }

    public static void add(Function0<Unit> listener) {
        listeners.add(listener);
    }

    public static void changed() {
        main.post(new LambdaTask(6));
    }

    private static final void dispatchChanged() {
        Iterator<Function0<Unit>> it = listeners.iterator();
        while (it.hasNext()) {
            // A listener that throws stops the remaining listeners and propagates on the main
            // thread.
            it.next().invoke();
        }
    }

    public static void remove(Function0<Unit> listener) {
        listeners.remove(listener);
    }
}
