/*
 * Turns a device's state change into audit log entries. A caller builds AuditArgs with
 * AuditArgsBuilder, which works out the flags from the old and new connected state. It then passes
 * them to doLogForAuditEvents along with the stored device, the current device and the controller,
 * and each set flag writes one entry through the controller's Logic. Undock entries take their
 * template from the controller's last battery status and the mapping for the device's assignment
 * state. The maintenance flag is derived from dock, so withMaintenanceRequiredState has to be
 * called after withConnectedState.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceConnectedState;
import com.albenex.pss.manager.model.DeviceUndockAuditMapping;
import com.albenex.pss.manager.model.Logic;

import java.util.ArrayList;

/**
 * centralises event logging for the device controller
 */
public class DeviceControllerPersisterEventLogging {

    private DeviceControllerPersisterEventLogging() {
    }

    ;

    /**
     * Flags are checked in a fixed order (disconnect, undock, undelete, connect, dock,
     * maintenance), so when several are set the entries appear in that order. Disconnect and
     * undock are recorded against the old location, because the device has left it; connect, dock
     * and maintenance use the device's current location.
     */
    static void doLogForAuditEvents(Device dbPersistedDevice, Device actualDevice, DeviceController controller,
        AuditArgs audit) {
        Logic logic = controller.getLogic();

        if (audit.disconnect) {
            AuditEntryBuilder auditEntryBuilder = createAuditEntryBuilder(dbPersistedDevice, audit.user, audit.oldLocation);
            logic.auditLogic().logAudit(auditEntryBuilder, AuditTemplateType.DEVICE_DISCONNECT);
        }

        if (audit.undock) {
            // possible sequence of events will lead to us getting this but already being unassigned.
            AuditUser user = actualDevice.getAssignmentState() == DeviceAssignmentState.UNASSIGNED ? null : audit.user;

            AuditEntryBuilder auditEntryBuilder = createAuditEntryBuilder(dbPersistedDevice, user, audit.oldLocation);
            // The assignment state chooses the mapping, and the battery status chooses which
            // template within it, plus an optional percentage argument.
            AuditTemplateTypeWithArgs auditTemplateTypeWithArgs = createAuditForUndock(
                controller.getChargeStatus(),
                DeviceUndockAuditMapping.getDeviceUndockAuditMappingForState(actualDevice.getAssignmentState()));
            logic.auditLogic().log(auditEntryBuilder, auditTemplateTypeWithArgs);
        }

        // Unlike the other entries, this one sets no SYSTEM session and no affected user, and
        // takes its location from the controller rather than from a device.
        if (audit.undelete) {
            AuditEntryBuilder auditEntryBuilder = new AuditEntryBuilder()
                .withSafeAffectedDevice(dbPersistedDevice)
                .withLocation(controller.getAuditLocation());

            logic.auditLogic().logAudit(auditEntryBuilder, AuditTemplateType.DEVICE_UNDELETE,
                actualDevice.getShortId());
        }

        if (audit.connect) {
            AuditEntryBuilder auditEntryBuilder = createAuditEntryBuilder(dbPersistedDevice, audit.user,
                actualDevice.getLocation());
            logic.auditLogic().logAudit(auditEntryBuilder, AuditTemplateType.DEVICE_CONNECT);
        }

        if (audit.dock) {
            AuditEntryBuilder auditEntryBuilder = createAuditEntryBuilder(dbPersistedDevice, audit.user,
                actualDevice.getLocation());
            logic.auditLogic().logAudit(auditEntryBuilder, AuditTemplateType.DEVICE_DOCKED);
        }

        if (audit.maintenaceRequired) {
            AuditEntryBuilder auditEntryBuilder = createAuditEntryBuilder(dbPersistedDevice, audit.user,
                actualDevice.getLocation());
            // The persisted device's self-diagnosed error codes are passed as the template
            // argument.
            logic.auditLogic().logAudit(auditEntryBuilder, AuditTemplateType.DEVICE_MAINTENANCE_REQUIRED,
                dbPersistedDevice.getSelfDiagnosedErrors().asCodeKeyList());
        }
    }

    /**
     * Every entry except undelete is built here with the SYSTEM session; the user may be null.
     */
    private static AuditEntryBuilder createAuditEntryBuilder(Device actualDevice, AuditUser user,
        AuditLocation auditLocation) {
        return new AuditEntryBuilder()
            .withAuditSession(AuditSession.SYSTEM)
            .withSafeAffectedDevice(actualDevice)
            .withAffectedUserOrGroup(user)
            .withLocation(auditLocation);
    }

    /**
     * Picks one of six templates. For example, not charged with a null percentage and a charger
     * present gives charging() with no arguments. Charged gives chargingWithPercent() with 100,
     * even if the percentage is null. Not charged at 40 gives chargingWithPercent() with 40. High
     * temperature swaps in the HighTemp variant of each.
     */
    private static AuditTemplateTypeWithArgs createAuditForUndock(ChargeStatusController charge,
        DeviceUndockAuditMapping undockAuditMapping) {
        ArrayList<Object> args = new ArrayList<>();

        AuditTemplateType auditTemplateType;
        BatteryStatus batteryStatus = charge.getLastKnownBatteryStatus();
        boolean highTemp = batteryStatus.isHighTemp();
        // A null percentage reaches the else branch only when charged, and then 100 is added, so
        // the argument list never holds null.
        if (!batteryStatus.isCharged() && batteryStatus.getPercentage() == null) {
            if (batteryStatus.isChargerPresent()) {
                auditTemplateType = highTemp ? undockAuditMapping.chargingHighTemp() : undockAuditMapping.charging();
            }
            else {
                auditTemplateType = highTemp ? undockAuditMapping.unknownHighTemp() : undockAuditMapping.unknown();
            }
        }
        else {
            auditTemplateType = highTemp ? undockAuditMapping.chargingWithPercentHighTemp()
                : undockAuditMapping.chargingWithPercent();
            args.add(batteryStatus.isCharged() ? 100 : batteryStatus.getPercentage());
        }

        return new AuditTemplateTypeWithArgs(auditTemplateType, args);
    }

    /**
     * encapsulates what happenend so it's easy to audit
     */
    static class AuditArgs {

        final AuditLocation oldLocation;
        final AuditUser user;
        final boolean connect;
        final boolean disconnect;
        final boolean dock;
        final boolean undock;
        final boolean undelete;
        final boolean maintenaceRequired;

        /**
         * Private, so instances come only from AuditArgsBuilder.build().
         */
        private AuditArgs(AuditUser user, AuditLocation oldLocation, boolean connect, boolean disconnect, boolean dock,
            boolean undock, boolean undelete, boolean maintenaceRequired) {
            this.user = user;
            this.oldLocation = oldLocation;
            this.connect = connect;
            this.disconnect = disconnect;
            this.dock = dock;
            this.undock = undock;
            this.undelete = undelete;
            this.maintenaceRequired = maintenaceRequired;
        }

        static AuditArgsBuilder builder() {
            return new AuditArgsBuilder();
        }
    }

    /**
     * audit builder to make it easy to deduce what was auditable
     */
    static class AuditArgsBuilder {

        private boolean connect;
        private boolean disconnect;
        private boolean dock;
        private boolean undock;
        private boolean undelete;
        private boolean maintenanceRequired;
        private AuditLocation oldLocation;
        private AuditUser user;

        AuditArgsBuilder withUndelete(boolean undelete) {
            this.undelete = undelete;
            return this;
        }

        /**
         * Each flag is true only when the state moves into or out of DOCKED or CONNECTED_IN_USE.
         * For example, DOCKED to CONNECTED_IN_USE sets undock and connect, while an unchanged
         * state sets none. Each call overwrites all four flags.
         */
        AuditArgsBuilder withConnectedState(DeviceConnectedState oldState, DeviceConnectedState newState) {
            this.dock = oldState != DeviceConnectedState.DOCKED
                && newState == DeviceConnectedState.DOCKED;
            this.undock = oldState == DeviceConnectedState.DOCKED
                && newState != DeviceConnectedState.DOCKED;
            this.connect = oldState != DeviceConnectedState.CONNECTED_IN_USE
                && newState == DeviceConnectedState.CONNECTED_IN_USE;
            this.disconnect = oldState == DeviceConnectedState.CONNECTED_IN_USE
                && newState != DeviceConnectedState.CONNECTED_IN_USE;
            return this;
        }

        AuditArgsBuilder withOldLocation(AuditLocation location) {
            this.oldLocation = location;

            return this;
        }

        AuditArgsBuilder withUser(AuditUser operatorAuditUser) {
            this.user = operatorAuditUser;
            return this;
        }

        /**
         * Anything not set stays false or null, so a builder with no calls yields no audit
         * entries.
         */
        AuditArgs build() {
            return new AuditArgs(user, oldLocation, connect, disconnect, dock, undock, undelete, maintenanceRequired);
        }

        AuditArgsBuilder withMaintenanceRequiredState(boolean maintenanceRequired) {
            // Reads dock as it stands at call time, so maintenance is logged only when the device
            // enters DOCKED. If this is called before withConnectedState, it is always false.
            this.maintenanceRequired = dock && maintenanceRequired;
            return this;
        }
    }
}
