package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.metadata.AuditEntryMetadata;

/**
 * Screens the log entries a site uploads before they are imported: an entry whose event type
 * this server does not know (it reads as null) or that has no time cannot be imported and is
 * dropped.
 * <p>
 * Charge log entries themselves come in their own section and are not touched here.
 */
public class DeviceChargeLogMetadataProcessor {

    private int dropped;

    /**
     * True to import the entry, false to drop it.
     */
    public boolean filter(AuditEntryMetadata metadata) {
        if (metadata == null || metadata.getEventType() == null || metadata.getTimestamp() == null) {
            dropped++;
            return false;
        }
        return true;
    }

    /** The number of entries dropped so far. */
    public int getDroppedCount() {
        return dropped;
    }
}
