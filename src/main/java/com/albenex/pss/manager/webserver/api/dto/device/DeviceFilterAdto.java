/*
 * Carries one device search filter between API clients and the server. Each criterion is a
 * nullable field with a getter and setter, and the getter's Schema annotation documents it for the
 * OpenAPI schema, while Hidden keeps frozen and deviceGroups out of that schema. Boxed Boolean and
 * Integer fields use null to mean that no constraint was given, whereas showRemote, showForgotten
 * and unverifiedOnly are primitives that always hold a value. The nested subclass binds
 * JsonUserType to this class so the whole filter can be persisted as one JSON value. equals and
 * hashCode cover every field, so two filters with the same criteria compare equal.
 */
package com.albenex.pss.manager.webserver.api.dto.device;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.webserver.api.dto.FilterAdto;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

public class DeviceFilterAdto implements FilterAdto {
    /**
     * Fixed stream version for Java serialization; changing it makes instances serialized under
     * the old value unreadable.
     */
    private static final long serialVersionUID = 5264398896532411693L;

    /**
     * Plain value holder; nothing in this class loads or applies the referenced saved search.
     */
    private Long savedSearchId;
    private List<String> devices;
    private List<String> operators;
    private List<String> locations;
    /**
     * Boxed or object-typed criteria such as this one stay null when unset, which the Schema texts
     * describe as "include both" or "include all".
     */
    private String customStatus;
    private Boolean touchAssign;
    private Boolean autoUpgrade;
    private String firmware;
    private String firmwareName;
    private String status;
    /**
     * No getter or setter is declared for silo in this class, yet it takes part in equals,
     * hashCode and toString.
     */
    private Long silo;
    private Boolean frozen;
    /**
     * Defaults to true, so a filter built with the no-argument constructor includes remote
     * devices; showForgotten and unverifiedOnly default to false.
     */
    private boolean showRemote = true;
    private boolean showForgotten;
    private boolean unverifiedOnly;
    /**
     * Enum-typed criteria from DeviceStatusFilter; null means the criterion is not applied, and
     * equals compares them by identity.
     */
    private DeviceStatusFilter.ChargeStatusFilter charge;
    private DeviceStatusFilter.SimStatusFilter simStatus;
    private DeviceStatusFilter.DeviceFilterGroup deviceFilterGroup;
    private List<String> deviceGroups;
    private List<String> wifiDockGroups;
    /**
     * The two bounds are plain integers; this class neither checks that min does not exceed max
     * nor combines them with lastSeenUnit or lastSeenSearchType.
     */
    private Integer minLastSeen;
    private Integer maxLastSeen;
    /**
     * Search type and unit are held as free strings rather than enums, so any text is accepted
     * here, including values other than those listed in the Schema text.
     */
    private String lastSeenSearchType;
    private String lastSeenUnit;

    @Schema(description = "Saved search ID")
    public Long getSavedSearchId() {
        return savedSearchId;
    }

    public void setSavedSearchId(Long savedSearchId) {
        this.savedSearchId = savedSearchId;
    }

    @Schema(description = "Only include devices which have an id, serial number or name matching this value.")
    public List<String> getDevices() {
        return devices;
    }

    public void setDevices(List<String> devices) {
        this.devices = devices;
    }

    @Schema(description = "Only include devices which are assigned to this operator. Can be specified multiple times to match against a list of operators.")
    public List<String> getOperators() {
        return operators;
    }

    public void setOperators(List<String> operators) {
        this.operators = operators;
    }

    @Schema(description = "Device current location. This can be the connected Dock Controller name, a WiFI SSID, a basestation name, or USB.")
    public List<String> getLocations() {
        return locations;
    }

    public void setLocations(List<String> locations) {
        this.locations = locations;
    }

    @Schema(description = "Only include devices that contain this custom status message.")
    public String getCustomStatus() {
        return customStatus;
    }

    public void setCustomStatus(String customStatus) {
        this.customStatus = customStatus;
    }

    @Schema(description = "Only include devices that are touch assignable. Do not provide a value if you want to include both.")
    public Boolean getTouchAssign() {
        return touchAssign;
    }

    public void setTouchAssign(Boolean touchAssign) {
        this.touchAssign = touchAssign;
    }

    @Schema(description = "Only include devices that are auto upgradable. Do not provide a value if you want to include both.")
    public Boolean getAutoUpgrade() {
        return autoUpgrade;
    }

    public void setAutoUpgrade(Boolean autoUpgrade) {
        this.autoUpgrade = autoUpgrade;
    }

    @Schema(description = "Only include devices that use this firmware type. Do not provide a value if you want to include all firmwares.")
    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    @Schema(description = "If firmware is set to 'Other', only include devices that use this firmware name.")
    public String getFirmwareName() {
        return firmwareName;
    }

    public void setFirmwareName(String firmwareName) {
        this.firmwareName = firmwareName;
    }

    @Schema(description = "Only include devices that contain this status.")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Hidden removes the property from the generated OpenAPI documentation only; the value is
     * still stored, compared and printed like any other field.
     */
    @Hidden
    public Boolean getFrozen() {
        return frozen;
    }

    public void setFrozen(Boolean frozen) {
        this.frozen = frozen;
    }

    @Schema(description = "Include devices that are associated with a known site.")
    public boolean getShowRemote() {
        return showRemote;
    }

    public void setShowRemote(boolean showRemote) {
        this.showRemote = showRemote;
    }

    @Schema(description = "Include devices that have been forgotten.")
    public boolean getShowForgotten() {
        return showForgotten;
    }

    public void setShowForgotten(boolean showForgotten) {
        this.showForgotten = showForgotten;
    }

    @Schema(description = "Only include devices which are unverified.")
    public boolean getUnverifiedOnly() {
        return unverifiedOnly;
    }

    public void setUnverifiedOnly(boolean unverifiedOnly) {
        this.unverifiedOnly = unverifiedOnly;
    }

    @Schema(description = "Only include devices with this charge status.")
    public DeviceStatusFilter.ChargeStatusFilter getCharge() {
        return charge;
    }

    public void setCharge(DeviceStatusFilter.ChargeStatusFilter charge) {
        this.charge = charge;
    }

    @Schema(description = "Only include devices with this sim status.")
    public DeviceStatusFilter.SimStatusFilter getSimStatus() {
        return simStatus;
    }

    public void setSimStatus(DeviceStatusFilter.SimStatusFilter simStatus) {
        this.simStatus = simStatus;
    }

    @Schema(description = "Only include devices in this device filter group, such as VB or M500. Do not provide a value to include all device families.")
    public DeviceStatusFilter.DeviceFilterGroup getDeviceFilterGroup() {
        return deviceFilterGroup;
    }

    public void setDeviceFilterGroup(DeviceStatusFilter.DeviceFilterGroup deviceFilterGroup) {
        this.deviceFilterGroup = deviceFilterGroup;
    }

    /**
     * Hidden from the published schema like frozen, but still part of equality and hashing.
     */
    @Hidden
    public List<String> getDeviceGroups() {
        return deviceGroups;
    }

    public void setDeviceGroups(List<String> deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    @Schema(description = "Only include devices in these wifi dock groups.")
    public List<String> getWifiDockGroups() {
        return wifiDockGroups;
    }

    public void setWifiDockGroups(List<String> wifiDockGroups) {
        this.wifiDockGroups = wifiDockGroups;
    }

    @Schema(description = "Only include devices last seen at least this many hours ago.")
    public Integer getMinLastSeen() {
        return minLastSeen;
    }

    public void setMinLastSeen(Integer minLastSeen) {
        this.minLastSeen = minLastSeen;
    }

    @Schema(description = "Only include devices last seen at most this many hours ago.")
    public Integer getMaxLastSeen() {
        return maxLastSeen;
    }

    public void setMaxLastSeen(Integer maxLastSeen) {
        this.maxLastSeen = maxLastSeen;
    }

    @Schema(description = "Last seen search type: LESS_THAN, MORE_THAN, or BETWEEN.")
    public String getLastSeenSearchType() {
        return lastSeenSearchType;
    }

    public void setLastSeenSearchType(String lastSeenSearchType) {
        this.lastSeenSearchType = lastSeenSearchType;
    }

    @Schema(description = "Last seen time unit: HOURS or DAYS.")
    public String getLastSeenUnit() {
        return lastSeenUnit;
    }

    public void setLastSeenUnit(String lastSeenUnit) {
        this.lastSeenUnit = lastSeenUnit;
    }

    public static class DeviceFilterAdtoUserType extends JsonUserType<DeviceFilterAdto> {

        /**
         * Java generics are erased at runtime, so the class object is passed explicitly to tell
         * JsonUserType which type it handles.
         */
        public DeviceFilterAdtoUserType() {
            super(DeviceFilterAdto.class);
        }
    }

    @Override
    public boolean equals(Object o) {
        // getClass comparison rather than instanceof means an instance of any subclass never
        // equals a plain DeviceFilterAdto, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass())
            return false;
        DeviceFilterAdto that = (DeviceFilterAdto) o;
        // Lists are compared with List.equals, element by element and in order, so devices
        // ["a","b"] and ["b","a"] make two filters unequal; enum fields use == because each enum
        // constant is a single instance.
        return showRemote == that.showRemote && showForgotten == that.showForgotten && unverifiedOnly == that.unverifiedOnly && Objects.equals(savedSearchId, that.savedSearchId) && Objects.equals(devices, that.devices) && Objects.equals(operators, that.operators) && Objects.equals(locations, that.locations) && Objects.equals(customStatus, that.customStatus) && Objects.equals(touchAssign, that.touchAssign) && Objects.equals(autoUpgrade, that.autoUpgrade) && Objects.equals(firmware, that.firmware) && Objects.equals(firmwareName, that.firmwareName) && Objects.equals(status, that.status) && Objects.equals(silo, that.silo) && Objects.equals(frozen, that.frozen) && charge == that.charge && simStatus == that.simStatus && deviceFilterGroup == that.deviceFilterGroup && Objects.equals(deviceGroups, that.deviceGroups) && Objects.equals(wifiDockGroups, that.wifiDockGroups) && Objects.equals(minLastSeen, that.minLastSeen) && Objects.equals(maxLastSeen, that.maxLastSeen) && Objects.equals(lastSeenSearchType, that.lastSeenSearchType) && Objects.equals(lastSeenUnit, that.lastSeenUnit);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal filters always get equal hash codes;
        // null fields contribute 0 and the primitives are boxed by the varargs call.
        return Objects.hash(savedSearchId, devices, operators, locations, customStatus, touchAssign, autoUpgrade, firmware, firmwareName, status, silo, frozen, showRemote, showForgotten, unverifiedOnly, charge, simStatus, deviceFilterGroup, deviceGroups, wifiDockGroups, minLastSeen, maxLastSeen, lastSeenSearchType, lastSeenUnit);
    }

    @Override
    public String toString() {
        // String-typed fields are printed inside single quotes, so a null shows as 'null', the
        // same as the literal text null; lists, enums and numbers are printed unquoted.
        return "DeviceFilterAdto{" + "savedSearchId=" + savedSearchId + ", devices=" + devices + ", operators=" + operators + ", locations=" + locations + ", customStatus='" + customStatus + '\'' + ", touchAssign='" + touchAssign + '\'' + ", autoUpgrade='" + autoUpgrade + '\'' + ", firmware='" + firmware + '\'' + ", firmwareName='" + firmwareName + '\'' + ", status='" + status + '\'' + ", silo=" + silo + ", frozen=" + frozen + ", showRemote=" + showRemote + ", showForgotten=" + showForgotten + ", unverifiedOnly=" + unverifiedOnly + ", charge=" + charge + ", simStatus=" + simStatus + ", deviceFilterGroup=" + deviceFilterGroup + ", deviceGroups=" + deviceGroups + ", wifiDockGroups=" + wifiDockGroups + ", minLastSeen=" + minLastSeen + ", maxLastSeen=" + maxLastSeen + ", lastSeenSearchType='" + lastSeenSearchType + '\'' + ", lastSeenUnit='" + lastSeenUnit + '\'' + '}';
    }
}
