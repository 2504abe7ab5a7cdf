/*
 * Tracks one lock request through its states as granted, requestRelease, abandoned and release are
 * called, and reports each change to a listener on the listener's own executor rather than on the
 * caller's thread. state holds the current value and reportedState the last one told to the
 * listener. A single scheduled runnable drains the gap between them. Subclasses supply
 * notifyLockRelease, which release calls after the state change.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.Log;

public abstract class DeviceStatusControlLockImpl implements DeviceStatusControlLock {

    private static final Log LOG = Log.makeLog();

    private enum State {
        REQUESTED,
        GRANTED,
        ABANDONED,
        GRANTED_RELEASE_REQUESTED,
        RELEASED,
    }

    private String description;
    private boolean log;
    private State state;
    private State reportedState;
    /**
     * True while a drain runnable is queued or running, so a burst of changes schedules at most
     * one.
     */
    private boolean scheduledListener;
    private DeviceStatusControlLockListener listener;

    public DeviceStatusControlLockImpl(String description, boolean log) {
        this.description = description;
        this.log = log;
        state = State.REQUESTED;
        reportedState = State.REQUESTED;
    }

    @Override
    public void setListener(DeviceStatusControlLockListener listener) {
        synchronized (this) {
            assert this.listener == null;
            this.listener = listener;
            invokeListenerAsync();
        }
    }

    /**
     * Callers hold the monitor. Does nothing without a listener, when nothing is unreported, or
     * while a runnable is already pending, since that runnable loops until it catches up.
     */
    private void invokeListenerAsync() {
        if (!scheduledListener && listener != null && state != reportedState) {
            scheduledListener = true;
            listener.execute(new Runnable() {
                @Override
                public void run() {
                    // Each pass snapshots the states under the monitor, then calls the listener
                    // without holding it.
                    for (;;) {
                        State fromState;
                        State toState;
                        DeviceStatusControlLockListener l;
                        // guard the lock's state, not this runnable
                        synchronized (DeviceStatusControlLockImpl.this) {
                            if (state == reportedState) {
                                // Cleared under the monitor in the same step as the final check,
                                // so any later change schedules a fresh runnable.
                                scheduledListener = false;
                                return;
                            }
                            fromState = reportedState;
                            toState = state;
                            l = listener;
                            reportedState = state;
                        }

                        // Intermediate states may be skipped: REQUESTED straight to
                        // GRANTED_RELEASE_REQUESTED reports lockAcquired and then, with fromState
                        // rewritten to GRANTED, lockReleaseRequested.
                        if (fromState == State.REQUESTED && (toState == State.GRANTED_RELEASE_REQUESTED || toState == State.GRANTED)) {
                            fromState = State.GRANTED;
                            try {
                                l.lockAcquired(DeviceStatusControlLockImpl.this);
                            } catch (Throwable t) {
                                LOG.error(t, "Error notifying of lock granted");
                            }
                        }

                        if (fromState == State.GRANTED && toState == State.GRANTED_RELEASE_REQUESTED) {
                            try {
                                l.lockReleaseRequested(DeviceStatusControlLockImpl.this);
                            } catch (Throwable t) {
                                LOG.error(t, "Error notifying of lock release request");
                            }
                        }

                        if (fromState == State.REQUESTED && toState == State.ABANDONED) {
                            try {
                                l.lockFailed(DeviceStatusControlLockImpl.this);
                            } catch (Throwable t) {
                                LOG.error(t, "Error notifying of lock abandoned");
                            }
                        }

                        // Only a granted lock reports lockReleased; a jump from REQUESTED to
                        // RELEASED fires no callback.
                        if ((fromState == State.GRANTED_RELEASE_REQUESTED || fromState == State.GRANTED) && toState == State.RELEASED) {
                            try {
                                l.lockReleased(DeviceStatusControlLockImpl.this);
                            } catch (Throwable t) {
                                LOG.error(t, "Error notifying of lock release");
                            }
                        }
                    }
                }
            });
        }
    }

    protected abstract void notifyLockRelease();

    @Override
    public void release() {
        if (log)
            LOG.info("lock %s release()", description);
        synchronized (this) {
            state = State.RELEASED;
            invokeListenerAsync();
        }
        notifyLockRelease();
    }

    public void abandoned() {
        if (log)
            LOG.info("lock %s abandoned()", description);
        synchronized (this) {
            // Only a lock still waiting can be abandoned; later states keep their value.
            if (state == State.REQUESTED)
                state = State.ABANDONED;
            invokeListenerAsync();
        }
    }

    public void requestRelease() {
        if (log)
            LOG.info("lock %s requestRelease()", description);
        synchronized (this) {
            // A release request only applies to a lock currently granted.
            if (state == State.GRANTED)
                state = State.GRANTED_RELEASE_REQUESTED;
            invokeListenerAsync();
        }
    }

    public void granted() {
        if (log)
            LOG.info("lock %s granted()", description);
        synchronized (this) {
            // A grant after abandonment or release is ignored.
            if (state == State.REQUESTED) {
                state = State.GRANTED;
            }
            invokeListenerAsync();
        }
    }

    @Override
    public DeviceStatusControlLockState getState() {
        synchronized (this) {
            switch (state) {
                case REQUESTED:
                    return DeviceStatusControlLockState.WAITING;

                case GRANTED:
                    return DeviceStatusControlLockState.GRANTED;

                case GRANTED_RELEASE_REQUESTED:
                    return DeviceStatusControlLockState.RELEASE_REQUESTED;

                default:
                case RELEASED:
                    return DeviceStatusControlLockState.RELEASED;
            }
        }
    }

    @Override
    public boolean isGranted() {
        synchronized (this) {
            // A lock with a release requested still counts as held until release is called.
            return state == State.GRANTED || state == State.GRANTED_RELEASE_REQUESTED;
        }
    }

}
