/*
 * One field trip of a device from a basestation, persisted by Hibernate and unique by basestation,
 * recorder identifier and random id. It is built either from a pending operator assignment or from
 * DeviceFieldTripMetadata whose entities the caller has already resolved. Persistence goes through
 * the annotated getters and setters. The random return-to-base settings are marked transient and
 * live only in memory.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.device.PendingOperatorAssignment;
import com.albenex.pss.manager.metadata.DeviceFieldTripMetadata;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "basestation_id", "recorderIdentifier", "randomId" }))
public class DeviceFieldTrip extends SerializableHibernateEntity {

    private static final long serialVersionUID = 1L;

    private Device device;
    private Basestation basestation;
    private int recorderIdentifier;
    private int randomId;
    private PssUserOrGroup assignedOperator;
    private int prerecordSecs;
    private boolean autoReassign;
    private boolean randomReturnToBase = false;
    // Field initializers run in every constructor. Until setRandomReturnToBase is called,
    // including on loaded entities, these defaults are 5000 and 4 * 3600 * 1000 = 14,400,000.
    private long randomReturnToBaseMinSecs = 5000;
    private long randomReturnToBaseMaxSecs = 4 * 3600 * 1000;

    public DeviceFieldTrip(Device device, Basestation basestation, int fieldTripIdentifier,
            PendingOperatorAssignment pendingAssignment) {
        this.device = device;
        this.basestation = basestation;
        // The recorder identifier is taken from the device's random id at creation.
        this.recorderIdentifier = device.getRandomId();
        this.randomId = fieldTripIdentifier;
        this.assignedOperator = pendingAssignment.operator;
        // Only a PERMANENT assignment enables auto-reassign; every other state leaves it false.
        this.autoReassign = (pendingAssignment.assignmentState == DeviceAssignmentState.PERMANENT);
        // This needs the pending assignment's device profile, and the profile's parsed
        // configuration, to be non-null.
        this.prerecordSecs = pendingAssignment.deviceProfile.getParsedConfiguration().getPrerecordSeconds();
    }

    public DeviceFieldTrip(DeviceFieldTripMetadata metadata, Device device, Basestation basestation, PssUserOrGroup operator) {
        this.device = device;
        this.basestation = basestation;
        // The metadata getter already replaces a zero identifier with the device's random id.
        this.recorderIdentifier = metadata.getRecorderIdentifier();
        this.randomId = metadata.getRandomId();
        this.assignedOperator = operator;
        this.autoReassign = metadata.getAutoReassign();
        // Resolved in the metadata: its own value, else the recorder profile's, else 0.
        this.prerecordSecs = metadata.getPrerecordSecs();
    }

    // The no-argument constructor lets Hibernate instantiate loaded rows.
    protected DeviceFieldTrip() {
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_id", nullable = false)
    public Device getDevice() {
        return device;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "basestation_id", nullable = false)
    public Basestation getBasestation() {
        return basestation;
    }

    @NotNull
    public int getRecorderIdentifier() {
        return recorderIdentifier;
    }

    @NotNull
    public int getRandomId() {
        return randomId;
    }

    // The column is not nullable, and setAssignedOperator asserts a non-null value to match.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "assigned_operator_id", nullable = false)
    public PssUserOrGroup getAssignedOperator() {
        return assignedOperator;
    }

    public void setAssignedOperator(PssUserOrGroup assignedOperator) {
        assert (assignedOperator != null);
        this.assignedOperator = assignedOperator;
    }

    // The identifying properties have only protected setters, used for property-based loading.
    // Other code changes them only through the constructors.
    protected void setDevice(Device device) {
        this.device = device;
    }

    protected void setBasestation(Basestation basestation) {
        this.basestation = basestation;
    }

    protected void setRecorderIdentifier(int recorderIdentifier) {
        this.recorderIdentifier = recorderIdentifier;
    }

    protected void setRandomId(int randomId) {
        this.randomId = randomId;
    }

    public boolean getAutoReassign() {
        return autoReassign;
    }

    public void setAutoReassign(boolean autoReassign) {
        this.autoReassign = autoReassign;
    }

    public int getPrerecordSecs() {
        return prerecordSecs;
    }

    public void setPrerecordSecs(int prerecordSecs) {
        this.prerecordSecs = prerecordSecs;
    }

    @Transient
    public void setRandomReturnToBase(boolean enabled, long startupDelayMinSecs, long startupDelayMaxSecs) {
        this.randomReturnToBase = enabled;
        this.randomReturnToBaseMinSecs = startupDelayMinSecs;
        this.randomReturnToBaseMaxSecs = startupDelayMaxSecs;
    }

    @Transient
    public boolean isRandomReturnToBaseSet() {
        return randomReturnToBase;
    }

    @Transient
    public long getRandomReturnToBaseMinSecs() {
        return randomReturnToBaseMinSecs;
    }

    @Transient
    public long getRandomReturnToBaseMaxSecs() {
        return randomReturnToBaseMaxSecs;
    }
}
