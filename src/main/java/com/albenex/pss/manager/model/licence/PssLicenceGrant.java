/*
 * Describes what a licence grants: feature names, device licence counts per group, capacities, an
 * assurance end date and offline days. setDevices fills both the legacy devices map and devices2,
 * and getDevices reads devices2 first, falling back to devices. applyImplicitGrants adds derived
 * grants after deserialization, while shouldReplicateToSite and toString read the same fields, the
 * former taking offline days from getSiteOfflineDays.
 */
package com.albenex.pss.manager.model.licence;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.licence.PssDeviceLicenceGroup;
import com.albenex.pss.manager.logic.licence.PssDeviceLicenceGroupName;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PssLicenceGrant {
    /**
     * Group names that setDevices also copies into the legacy devices map; every other group goes
     * only into devices2.
     */
    private static final Set<String> VALID_10_0_DEVICE_LICENCE_NAMES = CollectionUtil.set(new String[]{
            "VIDEOBADGE",   "VIDEOTAG",     "IVR"
            });
    /**
     * Offline days that getSiteOfflineDays returns when siteOfflineDays is null.
     */
    public static final int DEFAULT_CVM_LICENCE_VALID_DAYS = 14;

    public static final int INITIAL_LEVEL = 0;
    /**
     * Below this level, applyImplicitGrants may add incidents; at or above it, incidents must be
     * listed explicitly.
     */
    public static final int INCIDENT_LICENCE_EXPLICIT_LEVEL = 1;

    public static final int DEFAULT_LEVEL = 1;
    public static final long UNLIMITED_ASSET_IMPORT_USER_CAPACITY = -1;
    public static final int UNLIMITED_BAS_ENABLED_DOCK_CONTROLLERS = -1;

    /**
     * An int field, so it reads 0 unless set, which is below INCIDENT_LICENCE_EXPLICIT_LEVEL.
     */
    public int level;

    public List<String> features;
    public Map<String, Integer> devices; // superseded by devices2, only holds the 10.0 device names
    public Map<String, Integer> devices2;
    public Long objectStorageCapacity;
    public Date softwareAssuranceEndDate;
    public Integer siteOfflineDays;
    /**
     * A newly constructed grant starts as STANDARD.
     */
    public PssDeviceLicenceType type = PssDeviceLicenceType.STANDARD;
    public Long assetImportUserCapacity; // -1 means unlimited
    public Integer dockControllersLicensedForBas;

    @Override
    public String toString() {
        // Each part after features starts with "; ", so without features the text begins with ";
        // "; if nothing is appended the result is "no grants".
        StringBuilder sb = new StringBuilder();
        if (null != features && !features.isEmpty()) {
            sb.append("features " + StringUtil.cList(features));
        }
        if (null != getDevices()) {
            getDevices().forEach((t,n) -> sb.append("; " + n + " " + PssDeviceLicenceGroupName.getDisplayName(t) + " licences"));
        }
        if (dockControllersLicensedForBas != null) {
            sb.append(String.format("; %s licenses to enable RTA on Dock Controllers", dockControllersLicensedForBas));
        }
        // Null or non-positive storage capacity is left out.
        if (null != objectStorageCapacity && objectStorageCapacity>0) {
            sb.append("; " + objectStorageCapacity + " object storage");
        }
        if (null != assetImportUserCapacity) {
            sb.append("; " + (-1 == assetImportUserCapacity ? "unlimited" : assetImportUserCapacity) + " asset import users");
        }
        if (null != softwareAssuranceEndDate) {
            sb.append("; assurance until " + softwareAssuranceEndDate);
        }
        if (null != siteOfflineDays) {
            // Explicit 0 prints "cvm only"; null prints nothing, though getSiteOfflineDays would
            // report 14.
            if (0 == siteOfflineDays) {
                sb.append("; cvm only");
            } else {
                sb.append("; " + siteOfflineDays + " offline days");
            }
        }
        if (0 == sb.length()) {
            sb.append("no grants");
        }
        return sb.toString();
    }

    // prefers devices2 over the legacy devices map
    public Map<String, Integer> getDevices() {
        if (null != devices2) {
            return devices2;
        } else {
            return devices;
        }
    }

    public void setDevices(Map<PssDeviceLicenceGroup, Integer> devices) {
        // Both maps are replaced rather than merged, so earlier entries are lost; a VIDEOBADGE
        // entry goes into both maps, any other key only into devices2.
        this.devices2 = new HashMap<String, Integer>();
        this.devices = new HashMap<String, Integer>();
        for (Map.Entry<PssDeviceLicenceGroup, Integer> e : devices.entrySet()) {
            if (VALID_10_0_DEVICE_LICENCE_NAMES.contains(e.getKey().name())) {
                this.devices.put(e.getKey().name(), e.getValue());
            }
            this.devices2.put(e.getKey().name(), e.getValue());
        }
    }

    /**
     * Returns false when offline days resolve to 0, which happens only for an explicit 0, since
     * null resolves to 14.
     */
    public boolean shouldReplicateToSite() {
        // no offline - no point
        if (0 == getSiteOfflineDays()) {
            return false;
        }
        // replicate if devices, BAS dock controllers or SA
        if ((null != getDevices() && !getDevices().isEmpty()) || null != dockControllersLicensedForBas && dockControllersLicensedForBas != 0 || null != softwareAssuranceEndDate) {
            return true;
        }
        // replicate if any feature is flagged for replication from CVM
        if (null != features) {
            for (String fname : features) {
                // Feature names that fromFeatureName does not recognise give null and are skipped.
                PssOptionalFeature f = PssOptionalFeature.fromFeatureName(fname);
                if (null != f && f.replicateFromCvm) {
                    return true;
                }
            }
        }
        // doesn't look like an offline site
        return false;
    }

    public int getSiteOfflineDays() {
        if (null == siteOfflineDays) {
            return PssLicenceGrant.DEFAULT_CVM_LICENCE_VALID_DAYS;
        } else {
            return siteOfflineDays;
        }
    }

    /**
     * Only runs when level is below 1, features is non-null and lacks incidents; e.g. level 0 with
     * features [assetimport] gains incidents. Both device maps are checked directly rather than
     * through getDevices.
     */
    public void applyImplicitGrants() {
        if (level < INCIDENT_LICENCE_EXPLICIT_LEVEL && null != features && !features.contains("incidents")) {
            if (features.contains("assetimport") || (null != devices && !devices.isEmpty()) || (null != devices2 && !devices2.isEmpty())) {
                features.add("incidents");
            }
        }
        // implicitly unlimited
        if (null != features && features.contains("assetimport") && null == assetImportUserCapacity) {
            assetImportUserCapacity = UNLIMITED_ASSET_IMPORT_USER_CAPACITY;
        }
    }
}
