/*
 * Decides whether a single device or vehicle should appear in a filtered device list. Callers
 * build the filter with a UI bundle and a DeviceType, set the public criteria they need (most are
 * skipped while null, false or empty), then call matches(DeviceController) for each controller.
 * The checks run in a fixed order, and the first one that fails returns false. Text criteria pass
 * through forMatching, which strips spaces and lowercases, and are then compared exactly or
 * through wildcardMatch, where a leading or trailing '%' stands for any text. The nested enums
 * turn coarse choices for charge state, SIM state, device kind and model family into sets of
 * underlying statuses or audit device types.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceController;
import com.albenex.pss.manager.logic.device.security.DeviceSecurityStatusEvaluation;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceStatusFilter {

    /**
     * Used only to render the device's current location as text for the locations criterion.
     */
    private final UiBundle.Accessor uiBundle;

    public enum ChargeStatusFilter {
        /**
         * MeetsCriteria and FailsCriteria put the charge statuses listed here into two groups, and
         * the other constants pick narrower subsets; for example, FailsCriteriaCharging accepts
         * only ChargingNotReady.
         */
        MeetsCriteria(BatteryStatus.SimpleWebChargeStatus.Charged, BatteryStatus.SimpleWebChargeStatus.ChargingReady, BatteryStatus.SimpleWebChargeStatus.NotChargingDockedReady, BatteryStatus.SimpleWebChargeStatus.OldSite),
        FailsCriteria(BatteryStatus.SimpleWebChargeStatus.ChargingNotReady, BatteryStatus.SimpleWebChargeStatus.NotChargingDockedNotReady, BatteryStatus.SimpleWebChargeStatus.NotCharging, BatteryStatus.SimpleWebChargeStatus.BadBattery),
        FailsCriteriaCharging(BatteryStatus.SimpleWebChargeStatus.ChargingNotReady),
        FailsCriteriaNotCharging(BatteryStatus.SimpleWebChargeStatus.NotChargingDockedNotReady, BatteryStatus.SimpleWebChargeStatus.NotCharging, BatteryStatus.SimpleWebChargeStatus.BadBattery),
        Charged(BatteryStatus.SimpleWebChargeStatus.Charged),
        Charging(BatteryStatus.SimpleWebChargeStatus.ChargingReady, BatteryStatus.SimpleWebChargeStatus.ChargingNotReady);
        private final EnumSet<BatteryStatus.SimpleWebChargeStatus> statuses;
        /**
         * The separate first parameter guarantees at least one status, which EnumSet.of needs in
         * order to know the enum type.
         */
        ChargeStatusFilter(BatteryStatus.SimpleWebChargeStatus chargeStatus, BatteryStatus.SimpleWebChargeStatus... moreChargeStatus) {
            statuses = EnumSet.of(chargeStatus, moreChargeStatus);
        }
        public boolean matches(BatteryStatus.SimpleWebChargeStatus chargeStatus) {
            return statuses.contains(chargeStatus);
        }
    }

    public enum SimStatusFilter {
        NoActiveSim,
        SimActive,
        ESimActive;

        /**
         * Each constant accepts exactly one SimStatus value; any other value, including null, does
         * not match.
         */
        public boolean matches(ExternalAgentDeviceController.SimStatus simStatus) {
            return switch (this) {
                case NoActiveSim -> simStatus == ExternalAgentDeviceController.SimStatus.EMPTY;
                case SimActive -> simStatus == ExternalAgentDeviceController.SimStatus.PHYSICAL;
                case ESimActive -> simStatus == ExternalAgentDeviceController.SimStatus.ESIM;
            };
        }
    }

    public enum DeviceType {
        BW,
        VEHICLE,
        ANY;
        /**
         * ANY on either side matches, and otherwise the two must be the same constant; for
         * example, BW matches BW and ANY but not VEHICLE.
         */
        public boolean matches(DeviceType other) {
            return this == ANY || other == ANY || this == other;
        }
        /**
         * includeDevices and includeVehicles are both true only for ANY.
         */
        public boolean includeDevices() {
            return switch (this) {
                case BW, ANY -> true;
                case VEHICLE -> false;
            };
        }
        public boolean includeVehicles() {
            return switch (this) {
                case BW -> false;
                case VEHICLE, ANY -> true;
            };
        }
    }

    public enum DeviceFilterGroup {
        VB(AuditDeviceType.VB_100_200, AuditDeviceType.VB_300, AuditDeviceType.VB_350, AuditDeviceType.VB_400, AuditDeviceType.VB_400N),
        VT(AuditDeviceType.VT_50, AuditDeviceType.VT_100),
        V700(AuditDeviceType.V700),
        SVX(AuditDeviceType.SVX),
        M500(AuditDeviceType.M500),
        M500E(AuditDeviceType.M500E),
        V500(AuditDeviceType.V500, AuditDeviceType.V500L, AuditDeviceType.V500W),
        V200(AuditDeviceType.V200),
        BW(AuditDeviceType.BW500, AuditDeviceType.BW510, AuditDeviceType.BW520, AuditDeviceType.BW5xx, AuditDeviceType.BW600, AuditDeviceType.BW6xx),
        OTHER(AuditDeviceType.UNKNOWN, AuditDeviceType.OTHER, AuditDeviceType.SOURCE);
        private final EnumSet<AuditDeviceType> deviceTypes;
        DeviceFilterGroup(AuditDeviceType type, AuditDeviceType...moreTypes) {
            deviceTypes = EnumSet.of(type, moreTypes);
        }
        /**
         * Returns the first group whose set holds the type. A null input gives null, while a
         * non-null type listed in no group raises AssertionError, so every AuditDeviceType
         * constant has to appear in some group.
         */
        public static DeviceFilterGroup of(AuditDeviceType deviceType) {
            if (deviceType == null) {
                return null;
            }
            for (DeviceFilterGroup group : DeviceFilterGroup.values()) {
                if (group.deviceTypes.contains(deviceType)) {
                    return group;
                }
            }
            throw new AssertionError("No group found for device type " + deviceType);
        }
        public boolean matches(AuditDeviceType type) {
            return deviceTypes.contains(type);
        }
        /**
         * Returns a copy, so callers cannot alter the group's membership.
         */
        public EnumSet<AuditDeviceType> deviceTypes() {
            return EnumSet.copyOf(deviceTypes);
        }
    }

    public final DeviceType type;

    /**
     * Vehicles and other devices have separate visibility rules, and matches picks one of them
     * from controller.isVehicle().
     */
    public DeviceVisibility deviceVisibility = DeviceVisibility.FILTER_INCLUDE_ALL;
    public DeviceVisibility vehicleVisibility = DeviceVisibility.FILTER_INCLUDE_ALL;

    public List<String> names;
    public Boolean assignable;
    public Boolean docked;
    public DeviceController device;
    public DockControllerController dockController;
    public Boolean streamAvailable;
    public Boolean escalated;
    public Collection<DeviceStatus.SimpleWebStatus> status;
    public String customStatus; // status field in device notes
    public Set<PssUserOrGroup> operators;
    public boolean tvmOnly;
    public Boolean allocated;
    public ChargeStatusFilter charge;
    public SimStatusFilter simStatus;
    public boolean includeAnonLink;
    public List<String> locations;
    public Long deviceProfileId;
    public DeviceFilterGroup deviceFilterGroup;
    public boolean unverifiedOnly;
    public List<String> deviceGroups;

    /** Minimum number of hours since the device was last seen, or {@code null} to ignore this */
    public Integer minLastSeen;

    /** Maximum number of hours since the device was last seen, or {@code null} to ignore this */
    public Integer maxLastSeen;

    public DeviceStatusFilter(UiBundle.Accessor uiBundle, DeviceType type) {
        this.uiBundle = uiBundle;
        this.type = type;
    }

    /**
     * Copies into a HashSet, so later changes to the caller's collection don't affect the filter
     * and membership checks use hashing; null turns the operator criterion off.
     */
    public void setOperators(Collection<PssUserOrGroup> operators) {
        this.operators = operators == null ? null : new HashSet<>(operators);
    }

    /**
     * Bootstrap devices are rejected before any other check and source devices after all of them,
     * so neither can ever match.
     */
    public boolean matches(DeviceController controller) {
        if (controller.isBootstrapDevice()) {
            return false;
        }

        // Resolved once and reused twice: by the visibility check, which receives whether the
        // operator is null, and by the operator criterion.
        PssUserOrGroup operator = controller.resolveOperator();

        if (device != null && device != controller) {
            return false;
        }

        //Check basic visibility:
        DeviceVisibility visibility = controller.isVehicle() ? this.vehicleVisibility : this.deviceVisibility;
        // ControllerAdapter presents the controller as an owned item whose owner is its operator.
        if (!visibility.isItemVisible(new ControllerAdapter(controller), operator == null, false)) {
            return false;
        }

        //Check type:
        if (deviceFilterGroup != null) {
            if (!deviceFilterGroup.matches(controller.getAuditDeviceType())) {
                return false;
            }
        }
        
        //Check names:
        if (names != null && noneMatch(names, forMatching(controller.getDisplayId()))
                          && noneMatch(names, forMatching(controller.getSerialNumber()))
                          && noneMatch(names, forMatching(controller.getDid()))) {
            // This is reached only when no name matches the display id, the serial number or the
            // did. Each device value is stripped of spaces and lowercased first; for example,
            // display id "VB 300" becomes "vb300" and matches the name "vb3%".
            return false;
        }

        //Check operator:
        if (operators != null && (operator == null || !operators.contains(operator))) {
            // Whenever an operator set is given, a controller without an operator fails.
            return false;
        }

        //Check dockController:
        if (dockController != null) {
            List<DeviceController> deviceList = dockController.getAttachedDevices();
            boolean deviceInList = false;
            for (DeviceController device : deviceList) {
                // Attachment is tested by did equality, not by object identity.
                if (device.getDid().equals(controller.getDid())) {
                    deviceInList = true;
                    break;
                }
            }
            if (!deviceInList) {
                return false;
            }
        }

        //Check type:
        if (!type.matches(controller.getFilterType())) {
            return false;
        }

        //Check forgotten status:
        if (!visibility.showForgotten() && !controller.isVisible()) {
            return false;
        }

        //Check remote status:
        if (!visibility.showRemote() && controller.isRemote()) {
            return false;
        }

        //Status filter:
        if (status != null && !status.contains(controller.getStatus().getSimpleWebStatus())) {
            return false;
        }

        //Status selected from list setup in device notes
        if (customStatus != null && (controller.getNotes() == null || !controller.getNotes().toLowerCase().contains(customStatus))) {
            // The notes are lowercased and must contain customStatus as a substring, while
            // customStatus itself is used as given.
            return false;
        }

        //Docked filter:
        if (docked != null && docked != controller.isDocked()) {
            return false;
        }

        //stream filter
        if (streamAvailable != null && streamAvailable != controller.hasStreamAvailable()) {
            return false;
        }

        //Escalations filter:
        if (escalated != null && escalated != controller.isEscalated()) {
            return false;
        }

        //Assignable filter:
        if (assignable != null) {
            // Remote devices are judged by their assignability at the site, and local ones by
            // assignability with allocation ignored, with null passed as the argument.
            if (controller.isRemote()) {
                if (controller.isAssignableAtSite() != assignable) {
                    return false;
                }
            } else {
                if (controller.isAssignableIgnoringAllocation(null) != assignable) {
                    return false;
                }
            }
        }

        //Allocated filter:
        if (allocated != null && controller.isAllocated() != allocated) {
            return false;
        }

        //TVM only filter:
        if (tvmOnly) {
            // In TVM-only mode, docked non-vehicle devices are dropped, as are devices that are
            // neither connected nor have a current geo fix.
            if (!controller.isVehicle() && controller.isDocked()) {
                return false;
            }
            if (!controller.isConnected() && controller.getCurrentGeoFix() == null) {
                return false;
            }
        }

        //Charge filter:
        if (this.charge != null && !charge.matches(controller.getChargeStatus().getSimpleWebStatus())) {
            return false;
        }

        //SIM filter:
        if (this.simStatus != null && !simStatus.matches(controller.getSimStatus())) {
            return false;
        }

        //Check device profile:
        if (deviceProfileId != null) {
            // Whenever a profile id is requested, a device with no assigned profile fails.
            DeviceProfile profile = controller.getAssignedDeviceProfile();
            if (profile == null || !deviceProfileId.equals(profile.getId())) {
                return false;
            }
        }

        //Check device locations
        if (locations != null && !locations.isEmpty()) {
            // A device without a location is compared as an empty string. It can then match only a
            // "%" pattern or a filter entry that becomes empty after normalizing.
            String location = null;
            AuditLocation dLoc = controller.getCurrentDeviceLocation();
            if (dLoc != null) {
                location = AuditLocation.toString(uiBundle, dLoc);
            }
            boolean matchFound = false;
            for (String filterLocation : locations) {
                if (locationMatch(forMatching(filterLocation), forMatching(location))) {
                    matchFound = true;
                    break;
                }
            }
            if (!matchFound) {
                return false;
            }
        }

        // check device groups
        if (deviceGroups != null && !deviceGroups.isEmpty()) {
            // Devices without an explicit group are compared by the default group's name.
            DeviceGroup deviceGroup = controller.getDeviceGroupOrDefaultGroup();
            boolean matchFound = deviceGroups.stream().anyMatch(filterDeviceGroup -> deviceGroupMatch(
                    forMatching(filterDeviceGroup),
                    forMatching(deviceGroup.getName())
            ));
            if (!matchFound) {
                return false;
            }
        }

        //Check unverified only flag:
        if (unverifiedOnly) {
            DeviceSecurityStatusEvaluation evaluation = controller.getSecurityStatusEvaluation();
            if (evaluation == null || (!evaluation.shouldShowClientToServerWarning() && !evaluation.shouldShowServerToClientWarning())) {
                return false;
            }
        }

        //Check min/max last seen time, in hours
        if (minLastSeen != null || maxLastSeen != null) {
            // Example with minLastSeen 2 and maxLastSeen 24: a device last seen 5 hours ago
            // passes, one seen 1 hour ago is too recent, and one seen 30 hours ago is too old. A
            // device that was never seen fails whenever either bound is set.
            Date lastSeenTime = controller.getLastSeenTime();
            if (lastSeenTime == null) {
                return false;
            }
            Date now = DateUtil.getNow();
            if (minLastSeen != null) {
                Date minCutoffTime = hoursBeforeUtc(now, minLastSeen);
                // Being after this cutoff means the device was seen more recently than minLastSeen
                // hours ago.
                if (DateUtil.isAfter(lastSeenTime, minCutoffTime)) {
                    return false;
                }
            }
            if (maxLastSeen != null) {
                Date maxCutoffTime = hoursBeforeUtc(now, maxLastSeen);
                if (DateUtil.isBefore(lastSeenTime, maxCutoffTime)) {
                    return false;
                }
            }
        }

        // Source devices are excluded even after passing every other check.
        return !controller.isSource();
    }

    private static Date hoursBeforeUtc(Date date, int hours) {
        // Moves the date back by whole hours; for example, 24 hours gives a date 86,400,000 ms
        // earlier.
        return DateUtil.plusMillis(date, -hours * 3600 * 1000L);
    }

    /**
     * Null becomes an empty string, so the result is never null; only ordinary spaces are removed,
     * for example " VB 300" gives "vb300".
     */
    public static String forMatching(String str) {
        return str == null ? "" : str.replace(" ", "").toLowerCase();
    }

    private static List<String> splitNames(String name) {
        return Arrays.asList(name.split(","));
    }

    /** Returns {@code true} if the given device matches none of the given names. */
    private static boolean noneMatch(List<String> names, String deviceInformation) {
        // Exact equality is tried first and then the wildcard form. Names are used as given, so an
        // exact match needs them already lowercased and free of spaces.
        for (String splitName : names) {
            if (deviceInformation.equals(splitName)) {
                return false;
            }
            if (wildcardMatch(splitName, deviceInformation)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks to see if a back-end device field matches a filter field with a wildcard character ('%').
     * The comparison is case-insensitive.
     * If a filter field does not contain a wildcard character, no match will be made.
     *   * Matching filter field examples:
     *     * Filter field "VB300%" device field "vb3000" will match.
     *   * Non-matching examples:
     *     * Filter field "%ICU", device field "ICU 1" won't match.
     *     * Filter field "VB%300", device field "VB350" won't match.
     *     * Filter field "VB300", device field "VB300" won't match.
     * 
     * @return true if the filter field matches a device field with the wildcard character ('%')
     */
    public static boolean wildcardMatch(String filterField, String deviceField) {
        filterField = filterField.toLowerCase();
        deviceField = deviceField.toLowerCase();
        boolean startsWithWildcard = filterField.startsWith("%");
        boolean endsWithWildcard = filterField.endsWith("%");
        if (startsWithWildcard && endsWithWildcard) {
            // With '%' at both ends, the middle text may occur anywhere. Math.max covers a lone
            // "%", where substring(1,1) is empty, so every device field matches.
            final String filterStr = filterField.substring(1,Math.max(1, filterField.length()-1));
            return deviceField.contains(filterStr);
        }
        if (startsWithWildcard) {
            final String filterStr = filterField.substring(1);
            return deviceField.endsWith(filterStr);
        }
        if (endsWithWildcard) {
            final String filterStr = filterField.substring(0,filterField.length()-1);
            return deviceField.startsWith(filterStr);
        }
        return false;
    }

    /**
     * Case-insensitive equality is tried first, then the wildcard rules.
     */
    private static boolean locationMatch(String filterLocation, String deviceLocation) {
        if (filterLocation == null || deviceLocation == null) {
            return false;
        }
        if (deviceLocation.equalsIgnoreCase(filterLocation)) {
            return true;
        }
        return wildcardMatch(filterLocation, deviceLocation);
    }

    /**
     * A null filter entry accepts any group.
     */
    private static boolean deviceGroupMatch(String filterDeviceGroup, String deviceGroup) {
        if (filterDeviceGroup == null) {
            return true;
        }
        if (deviceGroup.equalsIgnoreCase(filterDeviceGroup)) {
            return true;
        }
        return wildcardMatch(filterDeviceGroup, deviceGroup);
    }

    /**
     * Gives DeviceVisibility the controller's operator as owner, null for shares and 0 as the user
     * relationship.
     */
    private static class ControllerAdapter implements OwnedItem {

        private final DeviceController controller;

        public ControllerAdapter(DeviceController controller) {
            this.controller = controller;
        }

        @Override
        public PssUserOrGroup getOwner() {
            return controller.resolveOperator();
        }

        @Override
        public Map<PssUserOrGroup, ShareDetails> getShares() {
            return null;
        }

        @Override
        public int getUserRelationship() {
            return 0;
        }

    }

}
