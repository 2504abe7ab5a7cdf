/*
 * Copies one audit entry into a detached metadata object for replication from a site to its
 * centre. The constructor reads each value from the entry once. Basestations and the affected
 * device go through the shared MetadataBuilder, users become AuditUserMetadata and the location
 * becomes AuditLocationMetadata; the other values are kept as the entry's own. The class's own
 * methods only return fields and never change them after construction.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Digest;

import java.util.Date;

/**
 * One audit-log entry as replicated from a site to its centre. Users, basestations, the device and
 * the location are carried as their own metadata so the centre can resolve (or create) them; the
 * rest is the entry's plain values. The single import/export job column of the entry travels as
 * the export job signature.
 */
public class AuditEntryMetadata {

    private Date timestamp;
    private AuditEntry.EventType eventType;
    private String text;
    private String client;
    /**
     * Never null after the public constructor.
     */
    private AuditUserMetadata user;
    private BasestationMetadata basestation;
    private AuditUserMetadata affectedUser;
    private AuditUserMetadata oldAffectedUser;
    private DeviceMetadata affectedDevice;
    private BasestationMetadata affectedIncidentBasestation;
    private String affectedIncidentSignature;
    private String affectedVideoFileUrn;
    private String affectedExportJobSignature;
    private String affectedReportJobSignature;
    /**
     * Kept as the entry's own Digest object, not turned into metadata.
     */
    private Digest digest;
    private AuditLocationMetadata location;

    /**
     * Leaves every field null, and the getters then return those nulls as they are.
     */
    protected AuditEntryMetadata() {
    }

    /**
     * The builder is used for the basestation, the incident basestation and the affected device,
     * so each entry makes three lookups.
     */
    public AuditEntryMetadata(AuditEntry entry, MetadataBuilder metadataBuilder) {
        this.timestamp = entry.getTimestamp();
        this.eventType = entry.getEventType();
        this.text = entry.getText();
        this.client = entry.getClient();
        // The acting user is always wrapped, even when null, unlike the affected users below,
        // which keep null through toMetadata.
        this.user = new AuditUserMetadata(entry.getUser());
        // Whether a null basestation or device is accepted depends on MetadataBuilder; this
        // constructor passes them on without checking.
        this.basestation = metadataBuilder.getBasestationMetadata(entry.getBasestation());
        this.affectedUser = toMetadata(entry.getAffectedUser());
        this.oldAffectedUser = toMetadata(entry.getOldAffectedUser());
        this.affectedDevice = metadataBuilder.getDeviceMetadata(entry.getAffectedDevice());
        this.affectedIncidentBasestation = metadataBuilder.getBasestationMetadata(entry.getAffectedIncidentBasestation());
        this.affectedIncidentSignature = entry.getAffectedIncidentSignature();
        this.affectedVideoFileUrn = entry.getAffectedVideoFileUrn();
        this.affectedExportJobSignature = entry.getAffectedImportExportJobSignature();
        this.affectedReportJobSignature = entry.getAffectedReportJobSignature();
        this.digest = entry.getDigest();
        // A missing location stays null rather than becoming an empty location.
        this.location = entry.getLocation() == null ? null : new AuditLocationMetadata(entry.getLocation());
    }

    /** Null stays null (AuditUserMetadata itself would turn it into the system user). */
    private static AuditUserMetadata toMetadata(AuditUser user) {
        return user == null ? null : new AuditUserMetadata(user);
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public AuditEntry.EventType getEventType() {
        return eventType;
    }

    public String getText() {
        return text;
    }

    public String getClient() {
        return client;
    }

    public AuditUserMetadata getUser() {
        return user;
    }

    public BasestationMetadata getBasestation() {
        return basestation;
    }

    public AuditUserMetadata getAffectedUser() {
        return affectedUser;
    }

    public AuditUserMetadata getOldAffectedUser() {
        return oldAffectedUser;
    }

    public DeviceMetadata getAffectedDevice() {
        return affectedDevice;
    }

    public BasestationMetadata getAffectedIncidentBasestation() {
        return affectedIncidentBasestation;
    }

    public String getAffectedIncidentSignature() {
        return affectedIncidentSignature;
    }

    public String getAffectedVideoFileUrn() {
        return affectedVideoFileUrn;
    }

    public String getAffectedExportJobSignature() {
        return affectedExportJobSignature;
    }

    public String getAffectedReportJobSignature() {
        return affectedReportJobSignature;
    }

    public Digest getDigest() {
        return digest;
    }

    public AuditLocationMetadata getLocation() {
        return location;
    }
}
