/*
 * Deletes charge-log recorder events from the audit log in resumable batches. The batches are
 * driven by repeated purge calls from a background deletion thread. The fields hold the device in
 * progress, its filter, processor, page position and counters between calls. A call that finishes
 * a device records that device's id in the installation flags, so the pass resumes at the next
 * device. purge returns false while work remains and true only once the flags mark the whole pass
 * complete.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.util.Log;

import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Processes recorder event audit entries for charge logs, one device at a time
 * in id order, oldest entries first. Each entry is passed to a
 * {@link DeviceChargeLogProcessor}, which decides whether it is kept or deleted.
 * Work is done in batches; progress is remembered in the installation flags.
 * <pre>
 * for (Device device : getDevicesWithIdHigherThan(lastDeviceId)) {
 *   DeviceChargeLogProcessor processor = new DeviceChargeLogProcessor();
 *   
 *   for (AuditEntry entry : db.auditEntries.process(devices = [device], eventTypes = RECORDER_EVENT))) {
 *     if (processor.processEvent(entry) == KEEP) {
 *       keepEntry(entry);
 *     } else if (processor.processEvent(entry) == DISCARD) {
 *       discardEntry(entry);
 *     }
 *   }
 *   
 *   logger.info("Purged charge audit for %s", device);
 * }
 * </pre>
 */
public class BackgroundAuditLogChargeEventPurger implements DeletionThread.BackgroundPurgeTask {
    private static final Log LOG = Log.makeLog();    
    
    private static final AuditEntry.EventType[] EVENT_TYPES = 
        new AuditEntry.EventType[] {AuditEntry.EventType.RECORDER_EVENT};
    /**
     * A batch that returns exactly this many entries is taken to mean more entries may remain for
     * the current device.
     */
    private static final int BATCH_SIZE = 3000;
    
    private Logic logic;
    /**
     * Null means no device is in progress, so the next purge call selects one; the fields below
     * are valid only while this is non-null.
     */
    private Device device;
    private AuditEntryFilter filter;
    private DeviceChargeLogProcessor processor;
    private PagedSearchSpec pageSpec;
    private int retainedEntries;
    private int totalEntries;
    
    public BackgroundAuditLogChargeEventPurger(Logic logic) {
        this.logic = logic;
    }

    /**
     * Returns true when the pass is complete or was already marked complete, otherwise false so
     * the caller calls again. On an unexpected error the in-memory state is kept, so the same
     * batch is retried after a pause of at most 30 s, cut short by timeLimit.
     */
    @Override
    public boolean purge(long timeLimit) throws InterruptedException {
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
            if (device == null) {
                InstallationFlags installationFlags = ctxt.db.installationFlags.get();
                if (installationFlags.getMinimizedAuditLogChargerEvents()) {
                    ctxt.commit();
                    return true;
                }
                device = ctxt.db.auditEntries.getNextAffectedDeviceByIdOrder(
                    installationFlags.getAuditLogChargerEventsLastProcessedDevice());
                if (device == null) {
                    LOG.info("Completed charge audit purge");
                    // Clearing the last device and setting the minimized flag makes every later
                    // call return true at the check above without querying devices.
                    installationFlags.setAuditLogChargerEventsLastProcessedDevice(null);
                    installationFlags.setMinimizedAuditLogChargerEvents(true);
                    ctxt.commit();
                    return true;
                }
                filter = new AuditEntryFilter(null, null, null, null, null, null,
                  List.of(device), EVENT_TYPES, null, null, null, null, null,
                  false, null, null, null, null, null, null, null, null);
                // A new processor per device means its keep or discard decisions depend only on
                // that device's events, fed in time order.
                processor = new DeviceChargeLogProcessor();
                pageSpec = new PagedSearchSpec(0, BATCH_SIZE);
                totalEntries = 0;
                retainedEntries = 0;
                LOG.info("Purging charge audit for %s", device.getLogId());
            }
            MutableInt entryCount = new MutableInt();
            MutableObject<Long> lastEntryId = new MutableObject<>();
            // TIME_ASC ordering matters because the processor sees events one at a time and each
            // decision can depend on earlier events.
            ctxt.db.auditEntries.process(filter, AuditEntryDao.AuditOrder.TIME_ASC, pageSpec, false, (auditEntry) -> {
                entryCount.increment();
                totalEntries++;
                switch (processor.processEvent(auditEntry.getText(), auditEntry.getTimestamp().getTime())) {
                    case KEEP:
                        // Only kept entries advance the restart point, because discarded entries
                        // are deleted and cannot turn up in the next page.
                        lastEntryId.setValue(auditEntry.getId());
                        retainedEntries++;
                        break;
                    case DISCARD:
                        ctxt.db.auditEntries.delete(auditEntry);
                        break;
                }
            });
            ctxt.commit();
            // The pause after each committed batch spreads the deletion load over time.
            Thread.sleep(1000L);
            // For example, 3000 entries returned means another batch follows, and 1200 means the
            // device is finished. If a full batch was all discarded, the start id stays unchanged
            // and the re-run query skips the rows just deleted.
            if (entryCount.getValue() == BATCH_SIZE) {
                if (lastEntryId.getValue() != null) {
                    pageSpec.setStartEntityId(lastEntryId.getValue());
                }
            } else {
                LOG.info("Purged charge audit for %s (%s/%s)", device.getLogId(), retainedEntries, totalEntries);
                InstallationFlags installationFlags = ctxt.db.installationFlags.get();
                // Recording the finished device lets getNextAffectedDeviceByIdOrder move past it,
                // even after a restart.
                installationFlags.setAuditLogChargerEventsLastProcessedDevice(device.getId());
                ctxt.commit();
                device = null;
            }
            return false;
        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable t) {
            LOG.error(t, "Error purging charging audit for %s; will retry", device);
            long timeToGo = timeLimit - System.currentTimeMillis();
            if (timeToGo > 0) Thread.sleep(Math.min(30000L, timeToGo));
            return false;
        }
    }
}
