/* Stand-in for the platform's kd.bos.dlock.DLock: a lock named by its key, shared by every thread
 * of the process (reentrant for the holding thread). close() releases what this handle holds. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    /**
     * Locks live in this map, so they bind only the threads of one process, unlike the platform's
     * DLock, which is held across the cluster.
     */
    private static final Map<String, Held> LOCKS = new ConcurrentHashMap<>();

    private final Held held;
    private final String desc;
    private int holds;

    private static class Held {
        final ReentrantLock lock = new ReentrantLock();
        volatile String desc;
    }

    private DLock(String key, String desc) {
        this.held = LOCKS.computeIfAbsent(key, k -> new Held());
        this.desc = desc;
    }

    public static DLock create(String key, String desc) {
        return new DLock(key, desc);
    }

    /** The holder of the lock at key, or null when it is free. */
    public static DLockInfo getLockInfo(String key) {
        Held h = LOCKS.get(key);
        return h != null && h.lock.isLocked() ? new DLockInfo(h.desc) : null;
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        return acquired(held.lock.tryLock());
    }

    public boolean tryLock(long waitMillis) {
        try {
            return acquired(held.lock.tryLock(waitMillis, TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void lock() {
        held.lock.lock();
        acquired(true);
    }

    public void unlock() {
        if (holds == 0) {
            throw new IllegalStateException("lock not held");
        }
        holds--;
        held.lock.unlock();
    }

    @Override
    public void close() {
        while (holds > 0) {
            unlock();
        }
    }

    private boolean acquired(boolean ok) {
        if (ok) {
            holds++;
            held.desc = desc;
        }
        return ok;
    }
}
