package com.albenex.pss.manager.model.lock;

/**
 * Whoever holds a lock in the LockManager: a name and the address it acts from, both shown in
 * lock messages. Implementations must have value equality, because the manager finds a holder's
 * locks by equals.
 */
public interface LockOwner {
    String getName();

    String getAddress();
}
