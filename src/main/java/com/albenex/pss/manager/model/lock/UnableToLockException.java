package com.albenex.pss.manager.model.lock;

import java.util.Set;

/**
 * Thrown when a lock cannot be taken or renewed, because others hold the object or because it has
 * been deleted (or reinstated) meanwhile.
 */
public class UnableToLockException extends LockException {
    private static final long serialVersionUID = 1L;

    private final String owners;
    private final boolean deleted;

    private UnableToLockException(String message, String owners, boolean deleted) {
        super(message);
        this.owners = owners;
        this.deleted = deleted;
    }

    public static UnableToLockException createUnableToLockExcpetion(Lockable lockKey, Set<Lock> locks) {
        String owners = (locks == null) ? "" : LockManager.onwerstoString(locks);
        return new UnableToLockException("Unable to lock " + lockKey + (owners.isEmpty() ? "" : ", locked by " + owners),
                owners, false);
    }

    public static UnableToLockException createUnableToLockExceptionDeleted(Lockable lockKey) {
        return new UnableToLockException("Unable to lock " + lockKey + ", it has been deleted or reinstated", "", true);
    }

    /**
     * The owners of the locks that blocked this one, as "name[address], ..."; empty if none.
     */
    public String getOwners() {
        return owners;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * A message for the user saying why the action could not be done.
     */
    public String getMessage(String action) {
        if (deleted) {
            return "Unable to " + action + ": the item has been changed by someone else.";
        }
        return "Unable to " + action + ": the item is in use" + (owners.isEmpty() ? "." : " by " + owners + ".");
    }
}
