package unnamed;

import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Runs one of five actions picked by kind; kinds 0 to 3 always return unit, while the default
 * branch may also return null or throw.
 */
public final class WorkTask extends hb0 implements z20 {
    public final int kind;
    public final Object first;
    public final Object second;

    public WorkTask(final int kind, final Object first, final Object second) {
        super(0);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                final em tracker = ((t7)this.first).a;
                final r7 listener = (r7)this.second;
                synchronized (tracker.c) {
                    // tracker.d() runs only when this call actually removed the listener and left
                    // the set empty; holding tracker.c keeps that check and the call together.
                    if (tracker.d.remove(listener) && tracker.d.isEmpty()) {
                        tracker.d();
                    }
                }
                return b41.a;
            }
            case 1: {
                final n91 workManager = (n91)this.first;
                workManager.c.o(new n2(10, (Object)workManager, (UUID)this.second));
                ms0.b(workManager.b, workManager.c, workManager.e);
                return b41.a;
            }
            case 2: {
                ce0.g().b(g91.a, "NetworkRequestConstraintController unregister callback");
                ((gi0)this.first).a.unregisterNetworkCallback((fi0)this.second);
                return b41.a;
            }
            case 3: {
                ((a81)((ss0)this.first).T).a((r00)this.second);
                return b41.a;
            }
            default: {
                // Updates the periodic work enqueued under the unique name in place, or enqueues it if absent.
                final b41 unit = b41.a;
                final n91 workManager = (n91)this.first;
                final rk0 request = (rk0)this.second;
                final WorkDatabase database = workManager.c;
                final y91 specDao = database.u();
                final ArrayList idsAndStates = specDao.i("zalsarex-resources");
                // More than one entry under the name is a chain, which the update policy rejects.
                if (idsAndStates.size() <= 1) {
                    final w91 current = (w91)(idsAndStates.isEmpty() ? null : idsAndStates.get(0));
                    // Nothing enqueued under the name yet, so the request is enqueued as new work.
                    if (current == null) {
                        wu.a(new h91(workManager, "zalsarex-resources", gw.KEEP, zj.c(request), 0));
                        return unit;
                    }
                    final String currentId = current.a;
                    final x91 currentSpec = specDao.h(currentId);
                    if (currentSpec == null) {
                        e0.e(mn.o("WorkSpec with ", currentId, ", that matches a name \"zalsarex-resources\", wasn't found"));
                        // Returns null here, not unit as the other paths do.
                        return null;
                    }
                    // The existing work must already be periodic; its type cannot change.
                    if (!currentSpec.d()) {
                        throw new UnsupportedOperationException("Can't update OneTimeWorker to Periodic Worker. Update operation must preserve worker's type.");
                    }
                    // Cancelled work is deleted and replaced by a fresh enqueue rather than
                    // updated.
                    if (current.b == m91.CANCELLED) {
                        specDao.a(currentId);
                        wu.a(new h91(workManager, "zalsarex-resources", gw.KEEP, zj.c(request), 0));
                        return unit;
                    }
                    // Copies the request's spec but keeps the existing id, so the update replaces
                    // the stored work in place.
                    x91 newSpec = x91.b(request.b, current.a, null, null, null, 0, 0L, 0, 0, 0L, 0, 16777214);
                    final sm0 processor = workManager.f;
                    final ul configuration = workManager.b;
                    final List schedulers = workManager.e;
                    final Set tags = request.c;
                    final String newId = newSpec.a;
                    final x91 oldSpec = database.u().h(newId);
                    if (oldSpec == null) {
                        e0.r(mn.o("Worker with ", newId, " doesn't exist"));
                        return null;
                    }
                    // When oldSpec.b.a() holds, nothing is written and unit is returned.
                    if (!oldSpec.b.a()) {
                        if (oldSpec.d() ^ newSpec.d()) {
                            String oldType;
                            if (oldSpec.d()) {
                                oldType = "Periodic";
                            }
                            else {
                                oldType = "OneTime";
                            }
                            String newType;
                            if (newSpec.d()) {
                                newType = "Periodic";
                            }
                            else {
                                newType = "OneTime";
                            }
                            throw new UnsupportedOperationException(mn.q(new StringBuilder("Can't update ").append(oldType).append(" Worker to "),
                                    newType, " Worker. Update operation must preserve worker's type."));
                        }
                        // When processor.e reports false, every scheduler gets a(newId) before the
                        // database write, and ms0.b runs after it.
                        final boolean enqueued = processor.e(newId);
                        if (!enqueued) {
                            final Iterator<js0> iterator = (Iterator<js0>)schedulers.iterator();
                            while (iterator.hasNext()) {
                                iterator.next().a(newId);
                            }
                        }
                        // The spec swap and tag update run inside database.o, with the enqueued
                        // flag passed along.
                        database.o(new ia1(database, oldSpec, newSpec, schedulers, newId, tags, enqueued));
                        if (!enqueued) {
                            ms0.b(configuration, database, schedulers);
                        }
                        return unit;
                    }
                    return unit;
                }
                else {
                    throw new UnsupportedOperationException("Can't apply UPDATE policy to the chains of work.");
                }
            }
        }
    }
}
