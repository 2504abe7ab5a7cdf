package com.albenex.pss.manager.model.lock;

/**
 * The lock owner for work the server does on its own behalf (background and scheduled tasks).
 * There is one per process.
 */
public final class SystemLockOwner implements LockOwner {
    private static final SystemLockOwner INSTANCE = new SystemLockOwner();

    private SystemLockOwner() {
    }

    public static SystemLockOwner getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "System";
    }

    @Override
    public String getAddress() {
        return "localhost";
    }

    @Override
    public String toString() {
        return getName();
    }
}
