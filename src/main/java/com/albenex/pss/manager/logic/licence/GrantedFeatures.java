package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.model.licence.PssDeviceLicenceType;
import com.albenex.pss.manager.model.licence.PssLicenceGrant;

import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What one or more licence grants add up to: features, device licences by group, object storage
 * and asset import capacity, and the end of software assurance. Built by adding grants one by one.
 */
public class GrantedFeatures implements Cloneable {

    /** Which kinds of device licence are granted. */
    public enum DeviceLicenceState {
        NO_DEVICE_LICENCES,
        ONLY_CONNECT_DEVICE_LICENCES,
        STANDARD_DEVICE_LICENCES
    }

    public HashSet<PssOptionalFeature> features = new HashSet<>();

    /**
     * For one licence judged against the whole: the features it lists that the whole does not
     * grant.
     */
    public Set<PssOptionalFeature> incompatibleFeatures = EnumSet.noneOf(PssOptionalFeature.class);

    /**
     * For one licence judged against the whole: the features it adds to what was granted before.
     */
    public Set<PssOptionalFeature> newFeatures = EnumSet.noneOf(PssOptionalFeature.class);

    public Map<PssDeviceLicenceGroup, PssDeviceLicenceCount> deviceLicences = new EnumMap<>(PssDeviceLicenceGroup.class);

    /** Device licences of groups this version does not know, by the name in the licence. */
    public Map<String, PssDeviceLicenceCount> unknownDeviceLicences = new HashMap<>();

    public DeviceLicenceState deviceLicenceState = DeviceLicenceState.NO_DEVICE_LICENCES;

    public Date softwareAssuranceEndDate;

    public long objectStorageCapacity;

    /** -1 means unlimited. */
    public long assetImportUserCapacity;

    /**
     * The features of a single grant (none for a null grant).
     */
    public static GrantedFeatures create(PssLicenceGrant grant, boolean fromCvm) {
        GrantedFeatures gf = new GrantedFeatures();
        if (grant != null) {
            gf.addGrant(grant, fromCvm);
        }
        return gf;
    }

    /**
     * Adds what the grant gives. A grant that came from the central manager gives only the device
     * licences of groups that devices inherit from it.
     */
    public void addGrant(PssLicenceGrant grant, boolean fromCvm) {
        if (grant.features != null) {
            for (String name : grant.features) {
                PssOptionalFeature f = PssOptionalFeature.fromFeatureName(name);
                if (f != null) {
                    features.add(f);
                }
            }
        }
        Map<String, Integer> devices = grant.getDevices();
        if (devices != null) {
            for (Map.Entry<String, Integer> e : devices.entrySet()) {
                int n = e.getValue() == null ? 0 : e.getValue();
                PssDeviceLicenceGroup group = groupOf(e.getKey());
                if (group != null && fromCvm && !group.inheritFromCvm()) {
                    continue;
                }
                PssDeviceLicenceCount count = group != null
                        ? deviceLicences.computeIfAbsent(group, g -> new PssDeviceLicenceCount())
                        : unknownDeviceLicences.computeIfAbsent(e.getKey(), k -> new PssDeviceLicenceCount());
                PssDeviceLicenceType type = grant.type == null ? PssDeviceLicenceType.STANDARD : grant.type;
                switch (type) {
                    case CONNECT -> count.connect += n;
                    case UPGRADE -> count.upgrade += n;
                    default -> count.standard += n;
                }
            }
        }
        if (grant.objectStorageCapacity != null && grant.objectStorageCapacity > 0) {
            objectStorageCapacity += grant.objectStorageCapacity;
        }
        if (grant.assetImportUserCapacity != null) {
            if (grant.assetImportUserCapacity == PssLicenceGrant.UNLIMITED_ASSET_IMPORT_USER_CAPACITY
                    || assetImportUserCapacity == PssLicenceGrant.UNLIMITED_ASSET_IMPORT_USER_CAPACITY) {
                assetImportUserCapacity = PssLicenceGrant.UNLIMITED_ASSET_IMPORT_USER_CAPACITY;
            } else {
                assetImportUserCapacity += grant.assetImportUserCapacity;
            }
        }
        if (grant.softwareAssuranceEndDate != null
                && (softwareAssuranceEndDate == null || grant.softwareAssuranceEndDate.after(softwareAssuranceEndDate))) {
            softwareAssuranceEndDate = grant.softwareAssuranceEndDate;
        }
        updateDeviceLicenceState();
    }

    private static PssDeviceLicenceGroup groupOf(String name) {
        for (PssDeviceLicenceGroup g : PssDeviceLicenceGroup.values()) {
            if (g.name().equals(name) && g.canGrant()) {
                return g;
            }
        }
        return null;
    }

    private void updateDeviceLicenceState() {
        boolean standard = false;
        boolean connect = false;
        for (PssDeviceLicenceCount c : deviceLicences.values()) {
            standard |= c.standard > 0 || c.getUpgradedConnect() > 0;
            connect |= c.connect > 0;
        }
        deviceLicenceState = standard ? DeviceLicenceState.STANDARD_DEVICE_LICENCES
                : connect ? DeviceLicenceState.ONLY_CONNECT_DEVICE_LICENCES
                : DeviceLicenceState.NO_DEVICE_LICENCES;
    }

    /**
     * Judges this (one licence) against the whole: which of its features the whole does not grant,
     * and which are new compared with what was granted before (when that is given).
     */
    public void evaluateFromGlobal(GrantedFeatures global, GrantedFeatures previousGlobal) {
        incompatibleFeatures = EnumSet.noneOf(PssOptionalFeature.class);
        newFeatures = EnumSet.noneOf(PssOptionalFeature.class);
        for (PssOptionalFeature f : features) {
            if (global == null || !global.features.contains(f)) {
                incompatibleFeatures.add(f);
            }
            if (previousGlobal != null && !previousGlobal.features.contains(f)) {
                newFeatures.add(f);
            }
        }
    }

    /**
     * The number of devices allowed in each group.
     */
    public Map<PssDeviceLicenceGroup, Integer> getEvaluatedDeviceLicences() {
        Map<PssDeviceLicenceGroup, Integer> result = new HashMap<>();
        for (Map.Entry<PssDeviceLicenceGroup, PssDeviceLicenceCount> e : deviceLicences.entrySet()) {
            result.put(e.getKey(), e.getValue().getTotal());
        }
        return result;
    }

    @Override
    public GrantedFeatures clone() {
        GrantedFeatures c;
        try {
            c = (GrantedFeatures) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
        c.features = new HashSet<>(features);
        c.incompatibleFeatures = EnumSet.noneOf(PssOptionalFeature.class);
        c.incompatibleFeatures.addAll(incompatibleFeatures);
        c.newFeatures = EnumSet.noneOf(PssOptionalFeature.class);
        c.newFeatures.addAll(newFeatures);
        c.deviceLicences = new EnumMap<>(PssDeviceLicenceGroup.class);
        deviceLicences.forEach((k, v) -> c.deviceLicences.put(k, v.clone()));
        c.unknownDeviceLicences = new HashMap<>();
        unknownDeviceLicences.forEach((k, v) -> c.unknownDeviceLicences.put(k, v.clone()));
        c.softwareAssuranceEndDate = softwareAssuranceEndDate == null ? null : new Date(softwareAssuranceEndDate.getTime());
        return c;
    }
}
