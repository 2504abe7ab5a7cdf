package com.albenex.pss.manager.model.lock;

/**
 * One lock held on a Lockable: its owner, whether it is a shared read lock or an exclusive write
 * lock, and when it expires (a time in milliseconds since the epoch, or null for never).
 */
public class Lock {
    private final LockOwner lockOwner;
    private final boolean read;
    private Long expire;

    public Lock(LockOwner lockOwner, boolean read, Long expire) {
        this.lockOwner = lockOwner;
        this.read = read;
        this.expire = expire;
    }

    public LockOwner getLockOwner() {
        return lockOwner;
    }

    public boolean isRead() {
        return read;
    }

    public Long getExpire() {
        return expire;
    }

    public void setExpire(Long expire) {
        this.expire = expire;
    }

    public boolean isExpired() {
        return expire != null && expire < System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return (read ? "R" : "W") + " " + lockOwner.getName() + "[" + lockOwner.getAddress() + "]";
    }
}
