/*
 * Collects device search criteria through a chained builder and turns the criteria that are set
 * into a key-value string for audit logging. Each Builder owns one DeviceFilter, created along
 * with it. Every setter writes one field of that filter and returns the builder, so calls can be
 * chained in any order, and a repeated call overwrites the earlier value. createAuditString reads
 * the same filter, so it reflects every setter called so far. A field left at its default adds no
 * key to the audit string.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.List;

public class DeviceFilter {
    public static class Builder {
        /**
         * There is exactly one filter per builder, so every setter call on this builder edits the
         * same object.
         */
        private final DeviceFilter filter = new DeviceFilter();

        /**
         * Create a string describing the set filter values of a device filter for an audit log message.
         * @return the string describing the device filter search
         */
        public String createAuditString() {
            // use a linked hash map so the keys keep their insertion order
            LinkedHashMap<String, String> args = new LinkedHashMap<>();
            if (filter.savedSearchId != null) {
                args.put("savedSearchId", filter.savedSearchId.toString());
            }
            // Lists are joined with a comma and a space, so names [A, B] become "A, B". An empty
            // list is not null, so it still adds the key with an empty value.
            if (filter.names != null) {
                args.put("names", String.join(", ", filter.names));
            }
            if (filter.operatorNames != null) {
                // Each user or group is rendered through its own toString before joining.
                final List<String> operatorNames = filter.operatorNames.stream().map(PssUserOrGroup::toString).toList();
                args.put("operatorNames", String.join(", ", operatorNames));
            }
            if (filter.locations != null) {
                args.put("locations", String.join(", ", filter.locations));
            }
            if (filter.customStatus != null) {
                args.put("customStatus", filter.customStatus);
            }
            // touchAssign is a Boolean, so both null and false leave the key out. Only true adds
            // it, and the null value marks it as a flag that carries no value.
            if (filter.touchAssign != null && filter.touchAssign) {
                args.put("touchAssign", null);
            }
            if (filter.autoUpgrade != null && filter.autoUpgrade) {
                args.put("autoUpgrade", null);
            }
            // A firmware filter of NONE is treated the same as no firmware filter.
            if (filter.firmware != null && filter.firmware != FirmwareFilter.NONE) {
                args.put("firmware", filter.firmware.toString());
            }
            // The firmware name is logged under the key firmwareVersion, not firmwareName.
            if (filter.firmwareName != null) {
                args.put("firmwareVersion", filter.firmwareName);
            }
            if (filter.status != null) {
                args.put("status", filter.status);
            }
            if (filter.frozen) {
                args.put("frozen", null);
            }
            // showRemote starts as true, so localOnly is added only after a caller sets it to
            // false.
            if (!filter.showRemote) {
                args.put("localOnly", null);
            }
            if (filter.showForgotten) {
                args.put("showForgotten", null);
            }
            if (filter.unverifiedOnly) {
                args.put("unverifiedOnly", null);
            }
            if (filter.charge != null) {
                args.put("charge", filter.charge.toString());
            }
            if (filter.simStatus != null) {
                args.put("simStatus", filter.simStatus.toString());
            }
            if (filter.deviceFilterGroup != null) {
                args.put("deviceFilterGroup", filter.deviceFilterGroup.toString());
            }
            if (filter.deviceGroups != null) {
                args.put("deviceGroups", String.join(", ", filter.deviceGroups));
            }
            if (filter.wifiDockGroups != null) {
                args.put("wifiDockGroups", String.join(", ", filter.wifiDockGroups));
            }
            // Only null is skipped, so a bound of zero is still logged as "0".
            if (filter.minLastSeen != null) {
                args.put("minLastSeen", filter.minLastSeen.toString());
            }
            if (filter.maxLastSeen != null) {
                args.put("maxLastSeen", filter.maxLastSeen.toString());
            }
            // The insertion-ordered map is handed to the shared formatter, which builds the final
            // text.
            return StringUtil.createKeyValueAuditString(args);
        }

        public Builder setSavedSearchId(Long savedSearchId) {
            filter.savedSearchId = savedSearchId;
            return this;
        }

        /**
         * The list reference is stored as given, with no copy. Later changes to the caller's list
         * therefore show in the filter and in its audit string.
         */
        public Builder setNames(List<String> names) {
            filter.names = names;
            return this;
        }

        public Builder setOperatorNames(List<PssUserOrGroup> operatorNames) {
            filter.operatorNames = operatorNames;
            return this;
        }

        public Builder setLocations(List<String> locations) {
            filter.locations = locations;
            return this;
        }

        public Builder setCustomStatus(String customStatus) {
            filter.customStatus = customStatus;
            return this;
        }

        /**
         * Passing null or false both leave touchAssign out of the audit string, but they are
         * stored as different values.
         */
        public Builder setTouchAssign(Boolean touchAssign) {
            filter.touchAssign = touchAssign;
            return this;
        }

        public Builder setAutoUpgrade(Boolean autoUpgrade) {
            filter.autoUpgrade = autoUpgrade;
            return this;
        }

        public Builder setFirmware(FirmwareFilter firmware) {
            filter.firmware = firmware;
            return this;
        }

        public Builder setFirmwareName(String firmwareName) {
            filter.firmwareName = firmwareName;
            return this;
        }

        public Builder setStatus(String status) {
            filter.status = status;
            return this;
        }

        /**
         * The primitive boolean setters cannot receive null; a filter that never calls them keeps
         * false.
         */
        public Builder setFrozen(boolean frozen) {
            filter.frozen = frozen;
            return this;
        }

        /**
         * Passing false here is the only way to get localOnly into the audit string.
         */
        public Builder setShowRemote(boolean showRemote) {
            filter.showRemote = showRemote;
            return this;
        }

        public Builder setShowForgotten(boolean showForgotten) {
            filter.showForgotten = showForgotten;
            return this;
        }

        public Builder setUnverifiedOnly(boolean unverifiedOnly) {
            filter.unverifiedOnly = unverifiedOnly;
            return this;
        }

        public Builder setCharge(DeviceStatusFilter.ChargeStatusFilter charge) {
            filter.charge = charge;
            return this;
        }

        public Builder setSimStatus(DeviceStatusFilter.SimStatusFilter simStatus) {
            filter.simStatus = simStatus;
            return this;
        }

        public Builder setDeviceFilterGroup(DeviceStatusFilter.DeviceFilterGroup deviceFilterGroup) {
            filter.deviceFilterGroup = deviceFilterGroup;
            return this;
        }

        public Builder setDeviceGroups(List<String> deviceGroups) {
            filter.deviceGroups = deviceGroups;
            return this;
        }

        public Builder setWifiDockGroups(List<String> wifiDockGroups) {
            filter.wifiDockGroups = wifiDockGroups;
            return this;
        }

        public Builder setMinLastSeen(Integer minLastSeen) {
            filter.minLastSeen = minLastSeen;
            return this;
        }

        public Builder setMaxLastSeen(Integer maxLastSeen) {
            filter.maxLastSeen = maxLastSeen;
            return this;
        }
    }

    private Long savedSearchId;
    private List<String> names;
    private List<PssUserOrGroup> operatorNames;
    private List<String> locations;
    private String customStatus;
    private Boolean touchAssign;
    private Boolean autoUpgrade;
    private FirmwareFilter firmware;
    private String firmwareName;
    private String status;
    private boolean frozen;
    /**
     * This is the only field that does not start at false or null. A filter that never touches it
     * includes remote devices by default.
     */
    private boolean showRemote = true;
    private boolean showForgotten;
    private boolean unverifiedOnly;
    private DeviceStatusFilter.ChargeStatusFilter charge;
    private DeviceStatusFilter.SimStatusFilter simStatus;
    private DeviceStatusFilter.DeviceFilterGroup deviceFilterGroup;
    private List<String> deviceGroups;
    private List<String> wifiDockGroups;
    /**
     * Null means there is no lower bound on last seen, and the key is then left out of the audit
     * string.
     */
    private Integer minLastSeen;
    private Integer maxLastSeen;
}
