/*
 * Classifies a device into an audit type, mainly by prefix tests on its hardware revision string,
 * falling back to the agent device type only when the revision is null. Each type carries a
 * DeviceProfileFamily, which drives the vehicle checks and the licence group. A result of UNKNOWN
 * means no rule matched. upgradeHwRev rewrites a "hipss" prefix to "pss3", so such strings then
 * take the pss3 branch of fromHwRev.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;

public enum AuditDeviceType {
    /**
     * Returned by fromHwRev whenever no prefix or agent type matches.
     */
    UNKNOWN(DeviceProfileFamily.GENERIC),
    
    /**
     * Reached only through the agent-type fallback, for the listed non-vehicle agent types.
     */
    OTHER(DeviceProfileFamily.GENERIC), 
    
    VB_100_200(DeviceProfileFamily.VB),

    VB_300(DeviceProfileFamily.VB),
    
    VT_50(DeviceProfileFamily.VT),
    
    VT_100(DeviceProfileFamily.VT),

    BW500(DeviceProfileFamily.BW),
    
    BW510(DeviceProfileFamily.BW),

    BW520(DeviceProfileFamily.BW),
    
    /**
     * Catch-all for "DB-BW5" revisions other than 500, 510 and 520, for example "DB-BW530".
     */
    BW5xx(DeviceProfileFamily.BW),
    
    BW600(DeviceProfileFamily.BW),
    
    BW6xx(DeviceProfileFamily.BW),
    
    VB_350(DeviceProfileFamily.VB),
    
    SOURCE(DeviceProfileFamily.GENERIC),
    
    VB_400(DeviceProfileFamily.VB_400),
    
    VB_400N(DeviceProfileFamily.VB_400),
    
    M500(DeviceProfileFamily.M500),
    
    V700(DeviceProfileFamily.V700),
    
    V500(DeviceProfileFamily.V500),

    V200(DeviceProfileFamily.V200),
    
    M500E(DeviceProfileFamily.M500E),
    
    SVX(DeviceProfileFamily.SVX),
    
    /**
     * V500L and V500W share the V500 family, so they get the same licence group as V500.
     */
    V500L(DeviceProfileFamily.V500),
    
    V500W(DeviceProfileFamily.V500),
    
    ;
    
    private AuditDeviceType(DeviceProfileFamily deviceFamily) {
        this.deviceFamily = deviceFamily;
    }
    
    /**
     * Set once by the constructor; each constant's family.
     */
    private DeviceProfileFamily deviceFamily;
    
    public DeviceProfileFamily getDeviceFamily() {
        return deviceFamily;
    }

    /** The in-car (vehicle) recorders: M500 and M500e. */
    public boolean isVehicle() {
        return deviceFamily == DeviceProfileFamily.M500 || deviceFamily == DeviceProfileFamily.M500E;
    }

    /** The WatchGuard-made devices: the vehicle recorders and the V700 and SVX body cameras. */
    public boolean isWatchguard() {
        return isVehicle() || deviceFamily == DeviceProfileFamily.V700 || deviceFamily == DeviceProfileFamily.SVX;
    }

    /**
     * The licence group a device of this type uses, by its family (guessed from the group names:
     * VB-style body cameras are video badges, VT video tags, BW body-worn, the SVX shares the
     * V700's group).
     */
    public com.albenex.pss.manager.logic.licence.PssDeviceLicenceGroup getLicenceGroup() {
        // The switch is on the family, not the type. For example, V500W has the V500 family and
        // maps to VIDEOBADGE. GENERIC and any other unlisted family fall to UNKNOWN.
        return switch (deviceFamily) {
            case VB, VB_400, V500, V200 -> com.albenex.pss.manager.logic.licence.PssDeviceLicenceGroup.VIDEOBADGE;
            case VT -> com.albenex.pss.manager.logic.licence.PssDeviceLicenceGroup.VIDEOTAG;
            case BW -> com.albenex.pss.manager.logic.licence.PssDeviceLicenceGroup.BODYWORN;
            case M500, M500E -> com.albenex.pss.manager.logic.licence.PssDeviceLicenceGroup.M500;
            case V700, SVX -> com.albenex.pss.manager.logic.licence.PssDeviceLicenceGroup.V700;
            default -> com.albenex.pss.manager.logic.licence.PssDeviceLicenceGroup.UNKNOWN;
        };
    }
    
    public static AuditDeviceType fromHwRev(String hwRev, AgentDeviceType adtIfKnown) {
        // When hwRev is non-null, adtIfKnown is never consulted, even if no prefix matches and the
        // result is UNKNOWN.
        if (hwRev != null) {
            if (hwRev.startsWith("pss2")) {
                // Only revisions A to D map to VB_100_200. Every other "pss2" string gives VB_300,
                // since both remaining branches return it.
                if (hwRev.startsWith("pss2_revD") ||
                        hwRev.startsWith("pss2_revC") ||
                        hwRev.startsWith("pss2_revB") ||
                        hwRev.startsWith("pss2_revA")) {
                    return VB_100_200;
                }
                else if (hwRev.startsWith("pss2t") || hwRev.startsWith("pss2u") || hwRev.startsWith("pss2r")) {
                    return VB_300;
                }
                else {
                    return VB_300;
                }
            }
            else if (hwRev.startsWith("pss3")) {
                // For example, "pss3_x" gives VT_50 and "pss3L_x" gives VT_100. A "pss3" string
                // with neither prefix also gives VT_50.
                if (hwRev.startsWith("pss3_")) {
                    return VT_50;
                }
                else if (hwRev.startsWith("pss3L_")) {
                    return VT_100;
                }
                else {
                    return VT_50;
                }
            }
            else if (hwRev.startsWith("DB-")) {
                // A "DB-" revision that starts with neither "DB-BW5" nor "DB-BW6" leaves this
                // branch without returning and ends as UNKNOWN.
                if (hwRev.startsWith("DB-BW5")) {
                    // These are prefix tests, so "DB-BW5001" also counts as BW500.
                    if (hwRev.startsWith("DB-BW500")) {
                        return BW500;
                    }
                    else if (hwRev.startsWith("DB-BW510")) {
                        return BW510;
                    }
                    else if (hwRev.startsWith("DB-BW520")) {
                        return BW520;
                    }
                    else {
                        return BW5xx;
                    }
                }
                else if (hwRev.startsWith("DB-BW6")) {
                    if (hwRev.startsWith("DB-BW600")) {
                        return BW600;
                    }
                    else {
                        return BW6xx;
                    }
                }
            }
            else {
                if (hwRev.startsWith("E060")) {
                    return VB_350;
                }
                else if (hwRev.startsWith("E061") || hwRev.startsWith("E070")) {
                    // contains is case-sensitive and looks at the whole string. For example,
                    // "E070n" gives VB_400N, while "E061N" gives VB_400.
                    return hwRev.contains("n") ? VB_400N : VB_400;
                }
                else if (hwRev.startsWith("E081")) {
                    return V500;
                }
                else if (hwRev.startsWith("E086")) {
                    return V500L;
                }
                else if (hwRev.startsWith("E087")) {
                    return V500W;
                }
                else if (hwRev.startsWith("E084")) {
                    return V200;
                }
                else if (hwRev.startsWith("WG-FourK360")) {
                    return M500;
                }
                else if (hwRev.startsWith("WG-VG700")) {
                    return V700;
                }
                else if (hwRev.startsWith("WG-MJAY")) {
                    return SVX;
                }
                else if (hwRev.startsWith("WG-M200")) {
                    return M500E;
                }
            }
        }
        else if (adtIfKnown != null) {
            // Used only when hwRev is null. Agent types not listed here give UNKNOWN.
            switch (adtIfKnown) {
            case m500:
                return M500;
            case m500e:
                return M500E;
            case v700:
                return V700;
            case svx:
                return SVX;
            case directory:
            case pinnacle:
            case reveal:
            case taser:
            case eh05:
            case vt100:
                return OTHER;
            default:
            }
        }
        
        return UNKNOWN;
    }
    
    public static String upgradeHwRev(String hwrev) {
        if (hwrev != null) {
            if (hwrev.startsWith("hipss")) {
                // substring(5) drops exactly the five characters of "hipss". For example,
                // "hipss_x" becomes "pss3_x", which fromHwRev maps to VT_50. Null and other
                // strings are returned unchanged.
                hwrev = "pss3" + hwrev.substring(5);
            }
        }
        
        return hwrev;
    }
}
