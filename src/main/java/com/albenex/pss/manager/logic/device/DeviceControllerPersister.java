/*
 * Tracks whether a device's in-memory state has unsaved changes and copies that state into its
 * database record, either from a task on the persistence executor or synchronously when an update
 * batch closes. Each change is reported through deviceChanged, which moves a small persistence
 * state machine forward. applyDeviceUpdates runs when the outermost batch closes, or directly when
 * no batch is open. It applies connect/disconnect detection, fires the controller's update
 * notification and queues at most one save task at a time. saveToDbNowIfRequired serialises saves
 * with persistLock, reads and updates shared state while holding the controller's monitor, and
 * does the database work outside that monitor. Lock order is persistLock first and then the
 * controller's monitor, so a synchronous batch must not be started by a thread already holding
 * that monitor.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceConnectedState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles persistence of device state to the database.
 */
class DeviceControllerPersister {
    /**
     * TRANSIENT changes never alter the persistence state. PERSISTENT changes lead to a queued
     * save. PERSISTENT_DEFERRED changes are only marked as pending and are written by the next
     * save of any kind, or by persistDeferredDeviceChangesIfAny.
     */
    enum DeviceChangeType {
        TRANSIENT, PERSISTENT, PERSISTENT_DEFERRED
    }

    //    [state]
    //                            PERSISTENT  PERSISTENT_DEFERRED
    //   SAVED                    SRQ         SRDQ
    //   SRQ                      -           -
    //   SRDQ                     SRQ         -
    //   SAVING                   SSRQ        SSRDQ
    //   SAVING_SAVE_REQUIRED     -           -
    //   SSRDQ                    SAVING_SAVE_REQUIRED -
    //

    private enum PersistenceState {
        /** All changes saved to db */
        SAVED,

        /** Changes are pending to be saved (including deferred changes) */
        SAVE_REQUIRED,

        /*
         * Only deferred changes are pending to be saved.
         * Switches to SAVE_REQUIRED if/when PERSISTENT changes are required.
         */
        SAVE_REQUIRED_DEFERRED,

        /** Including deferred changes */
        SAVING,

        /**
         * Changes made whilst saving (including deferred changes).
         * Switches to SAVE_REQUIRED when save is complete
         */
        SAVING_SAVE_REQUIRED,

        /**
         * Deferred changes made whilst saving.
         * Does not trigger a new save.
         * Switches to SAVING_SAVE_REQUIRED if/when PERSISTENT changes are required, or
         * SAVE_REQUIRED_DEFERRED when save is complete.
         */
        SAVING_SAVE_REQUIRED_DEFERRED;

        /**
         * Maps the current state and a change kind to the next state; a change made during a save
         * lands in a SAVING_* state, so it survives saveComplete. Example: SAVING plus PERSISTENT
         * gives SAVING_SAVE_REQUIRED, which saveComplete turns into SAVE_REQUIRED, so another save
         * follows. A deferred change never downgrades a state that already needs a full save.
         */
        public PersistenceState stateChanged(DeviceChangeType changeType) {
            switch (changeType) {
                case TRANSIENT:
                    return this;
                case PERSISTENT:
                    switch (this) {
                        case SAVED:
                            return SAVE_REQUIRED;
                        case SAVE_REQUIRED:
                            return this;
                        case SAVE_REQUIRED_DEFERRED:
                            return SAVE_REQUIRED;
                        case SAVING:
                            return SAVING_SAVE_REQUIRED;
                        case SAVING_SAVE_REQUIRED:
                            return this;
                        case SAVING_SAVE_REQUIRED_DEFERRED:
                            return SAVING_SAVE_REQUIRED;
                    }
                    // Every current constant returns above, so these throws are reached only by a
                    // state that has no case here.
                    throw new IllegalArgumentException();
                case PERSISTENT_DEFERRED:
                    switch (this) {
                        case SAVED:
                            return SAVE_REQUIRED_DEFERRED;
                        case SAVE_REQUIRED:
                            // don't change a SAVE_REQUIRED to SAVE_REQUIRED_DEFERRED
                            return this;
                        // don't change an existing deferred change state
                        case SAVE_REQUIRED_DEFERRED:
                            return this;
                        case SAVING:
                            return SAVING_SAVE_REQUIRED_DEFERRED;
                        case SAVING_SAVE_REQUIRED:
                            // don't change a SAVING_SAVE_REQUIRED to SAVING_SAVE_REQUIRED_DEFERRED
                            return this;
                        // don't change an existing deferred change state
                        case SAVING_SAVE_REQUIRED_DEFERRED:
                            return this;
                    }
                    throw new IllegalArgumentException();
            }
            throw new IllegalArgumentException();
        }

        /**
         * True only when non-deferred changes are waiting. During SAVING_SAVE_REQUIRED it is true,
         * so a follow-up task is queued; that task blocks on persistLock until the running save
         * ends and then finds SAVE_REQUIRED.
         */
        public boolean shouldEnqueueSave() {
            switch (this) {
                case SAVED:
                case SAVING:
                case SAVING_SAVE_REQUIRED_DEFERRED:
                case SAVE_REQUIRED_DEFERRED:
                    return false;
                case SAVE_REQUIRED:
                case SAVING_SAVE_REQUIRED:
                    return true;
            }
            throw new IllegalArgumentException();
        }

        /**
         * The SAVING states count as required, so a second save attempt is not skipped at the fast
         * check and re-checks under the lock instead. Deferred-only changes count only when the
         * caller asks for them.
         */
        public boolean isPersistRequired(boolean includeDeferredChanges) {
            switch (this) {
                case SAVED:
                    return false;
                case SAVE_REQUIRED:
                case SAVING:
                case SAVING_SAVE_REQUIRED:
                case SAVING_SAVE_REQUIRED_DEFERRED:
                    return true;
                case SAVE_REQUIRED_DEFERRED:
                    return includeDeferredChanges;
            }
            throw new IllegalArgumentException();
        }

        public boolean isDeferredPersistRequired() {
            return this == SAVE_REQUIRED_DEFERRED;
        }

        /**
         * Keeps changes that arrived mid-save: SAVING_SAVE_REQUIRED becomes SAVE_REQUIRED and
         * SAVING_SAVE_REQUIRED_DEFERRED becomes SAVE_REQUIRED_DEFERRED. The non-saving states map
         * to SAVED, which is what a save that returns before setting SAVING, with markSaveComplete
         * still true, produces in the finally block.
         */
        public PersistenceState saveComplete() {
            switch (this) {
                case SAVED:
                case SAVE_REQUIRED:
                case SAVE_REQUIRED_DEFERRED:
                case SAVING:
                    return SAVED;
                case SAVING_SAVE_REQUIRED:
                    return SAVE_REQUIRED;
                case SAVING_SAVE_REQUIRED_DEFERRED:
                    return SAVE_REQUIRED_DEFERRED;
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Serialises saves. A synchronous batch holds it from start to close, so no other save runs
     * while that batch is open.
     */
    private final ReentrantLock persistLock = new ReentrantLock();
    private final Logic logic;
    private ExecutorService persistenceExecutor;
    private final Device device;
    private final DeviceController dc;
    private final Log log;
    /**
     * Cache key for cachedAuditOperator, compared by reference in getOperatorAuditUser.
     */
    private PssUserOrGroup cachedAuditOperatorEntity;
    private AuditUser cachedAuditOperator;
    /**
     * Nesting depth of open update batches, guarded by the controller's monitor.
     */
    private int deviceUpdateBatchCount;
    /**
     * Consumed by the next save that is not a forced record creation.
     */
    private boolean pendingLogDeviceInfo;

    private PersistenceState persistenceState = PersistenceState.SAVED;
    /**
     * True while a save task is queued but has not yet started.
     */
    private AtomicBoolean saveEnqueued = new AtomicBoolean(false);

    DeviceControllerPersister(Logic logic, ExecutorService persistenceExecutor, Device device, DeviceController dc,
            Log log) {
        this.logic = logic;
        this.persistenceExecutor = persistenceExecutor;
        this.device = device;
        this.dc = dc;
        this.log = log;
    }

    // log device info on the next save
    void requestLogDeviceInfo() {
        pendingLogDeviceInfo = true;
    }

    void deviceChanged(DeviceChangeType changeType) {
        persistenceState = persistenceState.stateChanged(changeType);
    }

    /**
     * Returns the closer for a batch. With persistSynchronously, persistLock is taken before the
     * controller's monitor, matching the lock order in saveToDbNowIfRequired. The assert rejects
     * callers holding the monitor, since waiting for persistLock while holding it could deadlock
     * against a running save.
     */
    DeviceUpdateBatch startUpdateBatch(boolean persistSynchronously) {
        if (persistSynchronously) {
            assert !Thread.holdsLock(dc);
            persistLock.lock();
        }
        synchronized (dc) {
            deviceUpdateBatchCount += 1;
            // Call the closer once per batch. Each call decrements the depth and, for a
            // synchronous batch, saves and then releases persistLock; the save re-locks
            // persistLock, which is allowed because the lock is reentrant.
            return () -> {
                synchronized (dc) {
                    if (persistSynchronously) {
                        try {
                            applyPendingConnectionChange();
                            saveToDbNowIfRequired(false, false);
                        } catch (Throwable t) {
                            log.error(t, "Failed to persist device");
                        }
                        persistLock.unlock();
                    }
                    // Nested batches: at depth 2, closing the inner batch leaves 1 and does
                    // nothing more. Closing the outer batch reaches 0 and applies the updates
                    // once.
                    if (--deviceUpdateBatchCount == 0) {
                        applyDeviceUpdates();
                    }
                }
            };
        }
    }

    // synchronized on: dc

    void applyDeviceUpdatesIfNotInBatch() {
        // While a batch is open, updates are left for the batch closer.
        if (deviceUpdateBatchCount == 0) {
            applyDeviceUpdates();
        }
    }

    // synchronized on: dc
    private void applyDeviceUpdates() {
        applyPendingConnectionChange();
        dc.fireDeviceUpdatedIfRequired();
        // compareAndExchange returns the previous value, so only the caller that switches the flag
        // from false to true submits a task. Any number of changes before the task starts share
        // that one save.
        if (persistenceState.shouldEnqueueSave() && !saveEnqueued.compareAndExchange(false, true)) {
            persistenceExecutor.execute(() -> {
                // Cleared before saving, so a change made during this save queues a fresh task
                // instead of being dropped.
                saveEnqueued.set(false);
                saveToDbNowIfRequired(false, false); // may not have outstanding changes
            });
        }
    }

    /**
     * Save any pending device changes to DB
     */
    void persistDeviceChangesIfAny() {
        saveToDbNowIfRequired(false, false);
    }

    /**
     * Save any pending deferred changes still pending.
     */
    void persistDeferredDeviceChangesIfAny() {
        // Also writes changes that are pending only as deferred (SAVE_REQUIRED_DEFERRED).
        saveToDbNowIfRequired(false, true);
    }

    /**
     * Create the DB device record now if it doesn't exist yet.
     */
    void forceDbDeviceRecordCreation() {
        // Runs even with nothing pending, as long as the device is still transient and so has no
        // record yet.
        saveToDbNowIfRequired(true, false);
    }

    // synchronized on: dc
    boolean isPersistRequired() {
        // Deferred-only changes are not counted.
        return isPersistRequired(false);
    }

    // synchronized on: dc
    boolean isDeferredPersistRequired() {
        synchronized (dc) {
            return persistenceState.isDeferredPersistRequired();
        }
    }

    // synchronized on: dc
    private boolean isPersistRequired(boolean includeDeferredChanges) {
        synchronized (dc) {
            // Detection is applied first, so a connect or disconnect not yet recorded on the
            // device counts as a pending change.
            applyPendingConnectionChange();
            return persistenceState.isPersistRequired(includeDeferredChanges);
        }
    }

    /**
     * Apply device (dis)connect detection.
     * Changes are saved to DB later.
     * synchronized on: dc.
     */
    private void applyPendingConnectionChange() {
        // Only changes of connection state and location are applied here. Going from NOT_CONNECTED
        // to connected makes the device visible, sets the first-seen time once and updates the
        // last-seen time. Going to NOT_CONNECTED updates the last-seen time and clears any
        // auto-update failure. Each of these is a PERSISTENT change.
        DeviceConnectedState cstate = dc.computeDeviceConnectedState();
        if (cstate != DeviceConnectedState.NOT_CONNECTED) {
            AuditLocation currentLocation = dc.getAuditLocation();
            // A null location from the controller leaves the stored location unchanged. A location
            // change on a transient device is not reported as a change, because it has no record
            // yet.
            if (currentLocation != null && !ObjectUtil.areEqual(device.getLocation(), currentLocation)) {
                device.setLocation(currentLocation);
                if (!device.isTransient()) {
                    deviceChanged(DeviceChangeType.PERSISTENT);
                }
            }
            if (device.getConnectedState() == DeviceConnectedState.NOT_CONNECTED) {
                dc.doMakeVisible();
                if (device.getFirstSeenTime() == null) {
                    device.setFirstSeenTime(new Date());
                }
                device.setConnectedState(cstate);
                device.setLastSeenTime(new Date());
                deviceChanged(DeviceChangeType.PERSISTENT);
            } else if (device.getConnectedState() != cstate) {
                device.setConnectedState(cstate);
                deviceChanged(DeviceChangeType.PERSISTENT);
            }
        } else if (device.getConnectedState() != DeviceConnectedState.NOT_CONNECTED) {
            device.setConnectedState(DeviceConnectedState.NOT_CONNECTED);
            device.setLastSeenTime(new Date());
            deviceChanged(DeviceChangeType.PERSISTENT);

            dc.clearAutoUpdateFailureForDisconnectedDevice();
        }
    }

    /**
     * Copy changed device info to database.
     *
     * @param forceCreateDbEntity
     *            If true creates a database record for a transient device, saved as not connected.
     */
    private void saveToDbNowIfRequired(boolean forceCreateDbEntity, boolean saveIfDeferred) {
        // Fast check without persistLock. The state is checked again under the lock below, because
        // another save may have completed in between.
        if (!isPersistRequired(saveIfDeferred) &&
                !(forceCreateDbEntity && device.isTransient())) {
            return;
        }

        persistLock.lock();

        // this is set to false if record creation is forced but the record already exists, or the
        // device is connected (the record is then created as not connected and saved again later).
        boolean markSaveComplete = true;
        try {
            synchronized (dc) {
                // Forced creation bypasses the pending-change check and sets SAVE_REQUIRED so the
                // new record is written.
                if (forceCreateDbEntity) {
                    if (!device.isTransient()) {
                        // No save happens, so the finally block must leave the state alone.
                        markSaveComplete = false; // an entity was already saved
                        return;
                    }
                    // ensure the new record gets saved
                    persistenceState = PersistenceState.SAVE_REQUIRED;
                } else if (!persistenceState.isPersistRequired(saveIfDeferred)) {
                    // persist no longer needed
                    markSaveComplete = false;
                    return;
                }
            }

            // A transient device has no database record yet and gets one inserted here.
            boolean newEntity = device.isTransient();
            Device dbDevice;

            // When a record is created, any enclosing Hibernate context is suspended while this
            // block runs. For existing records the resource is null, and try-with-resources does
            // not close null resources.
            try (HibernateContext.SuspendedHibernateContext context = newEntity ? HibernateContext.suspendEnclosingContext()
                    : null; PssHibernateThreadContext ctxt = logic.getContext()) {

                if (newEntity) {
                    // The record is built from the device's long id plus a new random id. The
                    // generated ids are copied back to the in-memory device after commit.
                    dbDevice = new Device(device.getLongId(), ctxt.db.devices.newRandomId());
                } else {
                    // get existing db record for reference
                    dbDevice = ctxt.db.devices.get(device);
                    // A missing record is logged and the context committed. markSaveComplete is
                    // still true here, so the finally block advances the state.
                    if (dbDevice == null) {
                        log.error("Cannot load device record for %s / %s", device.getId(), device.getLongId());
                        ctxt.commit();
                        return;
                    }
                }

                DeviceControllerPersisterEventLogging.AuditArgsBuilder auditInfo = DeviceControllerPersisterEventLogging.AuditArgs
                        .builder();

                // Reads and writes the in-memory device under the controller's monitor, so the
                // snapshot cannot interleave with deviceChanged.
                synchronized (dc) {
                    DeviceConnectedState saveConnectedState = device.getConnectedState();
                    // A connected device force-created is stored as NOT_CONNECTED. Leaving the
                    // state at SAVE_REQUIRED makes a later save write its real connected state.
                    if (forceCreateDbEntity && saveConnectedState != DeviceConnectedState.NOT_CONNECTED) {
                        // ensure valid state for creating database record
                        saveConnectedState = DeviceConnectedState.NOT_CONNECTED;
                        markSaveComplete = false;
                    }
                    // The audit values read the record before it is overwritten. For that reason
                    // this step and updateDockingTimestamps must stay ahead of
                    // setDbDeviceFromDeviceAndState.
                    auditInfo.withUndelete(!dbDevice.isVisible() && device.isVisible() && !dc.isRemote())
                            .withConnectedState(dbDevice.getConnectedState(), saveConnectedState)
                            .withOldLocation(dbDevice.getLocation())
                            .withMaintenanceRequiredState(dc.isMaintenanceRequired());

                    // keep times for reporting time of last docking, and time of the most recent
                    // undock.
                    updateDockingTimestamps(dbDevice, saveConnectedState, dbDevice.getConnectedState());

                    setDbDeviceFromDeviceAndState(dbDevice, saveConnectedState);

                    // Diagnostic logging only when running under JUnit.
                    if (OsUtil.RUNNING_IN_JUNIT) {
                        DeviceControllerPersisterEventLogging.AuditArgs args = auditInfo.build();
                        log.info(
                                "saving n=%s ps=%s sc=%s msc=%s fdb=%s ad=%s au=%s",
                                newEntity,
                                persistenceState,
                                saveConnectedState,
                                markSaveComplete,
                                forceCreateDbEntity,
                                args.dock,
                                args.undock);
                    }
                    // Switching to SAVING in the same monitor block as the snapshot means any
                    // later change lands in a SAVING_* state and triggers another save.
                    if (markSaveComplete) {
                        persistenceState = PersistenceState.SAVING;
                    }
                }

                // Only a record built here is passed to save; an existing one was loaded through
                // this context above.
                if (newEntity) {
                    ctxt.db.devices.save(dbDevice);
                }

                // getOperatorAuditUser may open its own context and create an audit user.
                DeviceControllerPersisterEventLogging.doLogForAuditEvents(dbDevice, device, dc,
                        auditInfo.withUser(getOperatorAuditUser()).build());

                // A forced creation leaves the flag set, so the device info is logged by the next
                // normal save.
                if (pendingLogDeviceInfo && !forceCreateDbEntity) {
                    DeviceControllerPersisterDeviceLogging.doLogForDeviceInfo(dbDevice, device, dc);
                    pendingLogDeviceInfo = false;
                }

                ctxt.commit();
            }

            // The ids generated for a new record are copied back, so later saves load the existing
            // record. In both branches the in-memory version is kept equal to the stored one.
            if (newEntity) {
                synchronized (dc) {
                    device.copyIdFrom(dbDevice);
                    device.copyRandomIdFrom(dbDevice);
                    device.setVersion(dbDevice.getVersion());
                }
            } else {
                device.setVersion(dbDevice.getVersion());
            }
        } finally {
            // Runs on every exit, including exceptions. If markSaveComplete is still true the
            // state is advanced even when the save threw. The unlock and the state change happen
            // under the monitor, so deviceChanged cannot slip in between them.
            synchronized (dc) {
                persistLock.unlock();
                if (markSaveComplete) {
                    persistenceState = persistenceState.saveComplete();
                }
            }
        }
    }

    /**
     * Copies each persisted field from the in-memory device. The connected state comes from the
     * argument instead, which may be the forced NOT_CONNECTED value.
     */
    private void setDbDeviceFromDeviceAndState(Device dbDevice, DeviceConnectedState state) {
        dbDevice.setApiKey(device.getApiKey());
        dbDevice.setAssignedOperator(device.getAssignedOperator());
        dbDevice.setAssignedDefaultOwner(device.getAssignedDefaultOwner());
        dbDevice.setHasOperatorPairingMutex(device.getHasOperatorPairingMutex());
        dbDevice.setDeleted(device.getDeleted());
        dbDevice.setLocation(device.getLocation());
        dbDevice.setGeoFix(device.getGeoFix());
        dbDevice.setNotes(device.getNotes());
        dbDevice.setNotesChangedTime(device.getNotesChangedTime());
        dbDevice.setShortId(device.getShortId());
        dbDevice.setStaticIpAddressConfig(device.getStaticIpAddressConfig());
        dbDevice.setTouchAssignEnabled(device.getTouchAssignEnabled());
        dbDevice.updateFirmwareAutoUpgrade(
                device.isFirmwareAutoUpgradeEnabled(),
                device.getFirmwareAutoUpgradeTarget());

        dbDevice.setConnectedState(state);
        dbDevice.setFirstSeenTime(device.getFirstSeenTime());
        dbDevice.setLastSeenTime(device.getLastSeenTime());
        dbDevice.setDeviceType(device.getDeviceType());
        dbDevice.setHwRev(device.getHwRev());
        dbDevice.setFirmwareVersion(device.getFirmwareVersion());
        dbDevice.setDeletedTime(device.getDeletedTime());
        dbDevice.setForceUnassignTime(device.getForceUnassignTime());

        dbDevice.setVehicleConfigChangedTime(device.getVehicleConfigChangedTime());
        dbDevice.setVehicleConfigChangeSequenceNumber(device.getVehicleConfigChangeSequenceNumber());

        dbDevice.setAccessControlKeyDescription(device.getAccessControlKeyDescription());
        dbDevice.setAccessControlKeyFingerprint(device.getAccessControlKeyFingerprint());

        dbDevice.setPreAssignTime(device.getPreAssignTime());
        dbDevice.setPreAssignOperator(device.getPreAssignOperator());
        dbDevice.setPreAssignWifiProfile(device.getPreAssignWifiProfile());
        // A null pre-assign assignment mode is stored as SINGLE.
        dbDevice.setPreAssignAssignmentMode(device.getPreAssignAssignmentMode() != null ? device.getPreAssignAssignmentMode() : DeviceAssignmentMode.SINGLE);
        dbDevice.setAssignmentState(device.getAssignmentState());
        dbDevice.setServiceRequired(device.isServiceRequired());
        dbDevice.setServiceRequiredStatusChangedTime(device.getServiceRequiredStatusChangedTime());
        dbDevice.setLastAssignedOperator(device.getLastAssignedOperator());
        dbDevice.setUserAffinity(device.getUserAffinity());
        dbDevice.setUserAffinityStartTime(device.getUserAffinityStartTime());
        dbDevice.setSelfDiagnosedErrors(device.getSelfDiagnosedErrors());
        dbDevice.setAssignedDeviceProfile(device.getAssignedDeviceProfile());
        dbDevice.setAssignedVehicleNetworkProfile(device.getAssignedVehicleNetworkProfile());
        dbDevice.setSerialNumber(device.getSerialNumber());
        dbDevice.setAssignedWifiProfile(device.getAssignedWifiProfile());
        dbDevice.setWifiMacAddress(device.getWifiMacAddress());
        dbDevice.setCapabilities(device.getCapabilities());
        dbDevice.setRequiredCapabilities(device.getRequiredCapabilities());
        dbDevice.setDeviceGroup(device.getDeviceGroup());
    }

    /**
     *
     * @param state
     *            new state to set, that will be saved to the database
     * @param oldState
     *            is the state that is currently in the db
     */
    private void updateDockingTimestamps(Device dbDevice, DeviceConnectedState state, DeviceConnectedState oldState) {
        // NOT_CONNECTED to DOCKED sets the dock time to now and clears the undock time. DOCKED to
        // NOT_CONNECTED sets only the undock time. A save with the same state before and after
        // changes neither time.
        Date currentDate = DateUtil.getNow();
        if (oldState != DeviceConnectedState.DOCKED && state == DeviceConnectedState.DOCKED) {
            dbDevice.setLastKnownDockTime(currentDate);
            dbDevice.setLastKnownUndockTime(null);
        }

        if (oldState == DeviceConnectedState.DOCKED && state != DeviceConnectedState.DOCKED) {
            // update just undocked time when un-docking.
            dbDevice.setLastKnownUndockTime(currentDate);
        }
    }

    // synchronized: dc
    public AuditUser getOperatorAuditUser() {
        // The audit user is cached by the identity of the assigned operator, so the database is
        // queried only when that reference changes. A null operator caches a null audit user. The
        // lookup runs while holding the controller's monitor.
        synchronized (dc) {
            PssUserOrGroup operator = device.getAssignedOperator();
            if (cachedAuditOperatorEntity == operator) {
                return cachedAuditOperator;
            }
            if (operator == null) {
                cachedAuditOperator = null;
            } else {
                try (PssHibernateThreadContext ctxt = logic.getContext()) {
                    cachedAuditOperator = ctxt.db.auditUsers.findOrCreate(operator, null);
                    ctxt.commit();
                }
            }
            cachedAuditOperatorEntity = operator;
            return cachedAuditOperator;
        }
    }
}
