package com.albenex.pss.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock held for the length of a try-with-resources block: {@code try (Mutex.MutexLock l = mutex.lock()) {...}}.
 */
public class Mutex {

    /** A held lock; closing it lets the lock go. */
    public interface MutexLock extends AutoCloseable {
        @Override
        void close();
    }

    private final ReentrantLock lock = new ReentrantLock();

    /** Waits for the lock and gives it, to be closed when done. */
    public MutexLock lock() {
        lock.lock();
        return lock::unlock;
    }
}
