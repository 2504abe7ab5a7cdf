package com.albenex.pss.manager.metadata;

/**
 * Whether replicated metadata changed since the vault last took it: each recorded change bumps
 * the change number and leaves a change pending. Callers hold {@link #getMutex()} while they read
 * or change the state together with their own deferred-notification bookkeeping. A site's metadata
 * upload takes the changes recorded before it read the metadata ({@link #changeTaken()}, when no
 * further change came), as does the site's notification of its central server.
 */
public class ReplicationState {

    private final Object mutex = new Object();
    private long changeNumber;
    private boolean changePending;

    public Object getMutex() {
        return mutex;
    }

    /** Records a change of the replicated metadata. */
    public void metadataChangeOccurred() {
        synchronized (mutex) {
            changeNumber++;
            changePending = true;
        }
    }

    public boolean isChangePending() {
        synchronized (mutex) {
            return changePending;
        }
    }

    /** The number of changes recorded so far. */
    public long getChangeNumber() {
        synchronized (mutex) {
            return changeNumber;
        }
    }

    /** Marks the changes recorded so far as taken. */
    public void changeTaken() {
        synchronized (mutex) {
            changePending = false;
        }
    }
}
