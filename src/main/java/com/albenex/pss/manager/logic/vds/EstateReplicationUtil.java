package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.metadata.DeviceStateMetadata;
import com.albenex.pss.manager.metadata.VehicleConfigMetadata;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.SettingsController;

import java.time.Instant;
import java.util.Date;

/**
 * Decides whether the state a site reports for a device or dock controller replaces the local
 * state. The side that is connected wins (connected here, or at the site that supplied the state
 * before), otherwise the one seen last; a site that already supplies the state, in any session of
 * it, keeps supplying it unless the local record is newer.
 */
public final class EstateReplicationUtil {

    /** Accept the site's info. */
    public static final int ACCEPT_SITE_INFO = 0x01;
    /** Reject the site's info: the local state is newer and is pushed back. */
    public static final int REJECT_SITE_INFO = 0x02;
    /** The site that supplied the info before must be told the item is now elsewhere. */
    public static final int ELSEWHERE_AT_OLD_SITE = 0x04;
    /** Copy the site's deletion. */
    public static final int COPY_SITE_DELETION = 0x08;
    /** Push the local deletion to the site. */
    public static final int PUSH_DELETION_TO_SITE = 0x10;

    /** How a vehicle configuration carried by site metadata is treated. */
    public enum VehicleConfigUpdateState {
        /** The metadata carries no vehicle configuration. */
        NOT_VEHICLE,
        /** The configuration is newer than the local one and is applied. */
        ACCEPT,
        /** The configuration is not newer (or clashes) and is left out. */
        IGNORE
    }

    private EstateReplicationUtil() {
    }

    /**
     * @return a mask of the constants above
     */
    public static int computeIfSiteDataValid(VdsClientSession acceptedFrom, DeviceDeleted localDeleted, AuditLocation localLocation,
            boolean localConnected, Date localLastSeen, Date localDeletedTime, VdsClientSession session, boolean siteDeleted,
            boolean siteConnected, Date siteLastSeen) {
        boolean localForgotten = localDeleted != null && localDeleted.isForgotten();
        boolean seenHere = localLocation != null && localLocation.getBasestation() != null && localLocation.getBasestation().isLocal();
        // the site that supplied the info before, in this or an earlier session of it
        boolean sameSite = acceptedFrom != null && acceptedFrom.getSite() == session.getSite();
        boolean accept;
        if (localConnected && seenHere) {
            accept = false;
        } else if (siteConnected) {
            accept = true;
        } else if (localConnected && acceptedFrom != null && !sameSite) {
            // connected at the site that supplied it
            accept = false;
        } else if (siteLastSeen == null) {
            accept = localLastSeen == null && !seenHere;
        } else if (localLastSeen == null || siteLastSeen.after(localLastSeen)) {
            accept = true;
        } else if (siteLastSeen.equals(localLastSeen)) {
            accept = acceptedFrom == null || sameSite;
        } else {
            accept = sameSite && !seenHere;
        }

        int result;
        if (accept) {
            result = ACCEPT_SITE_INFO;
            if (acceptedFrom != null && !sameSite) {
                result |= ELSEWHERE_AT_OLD_SITE;
            }
        } else {
            result = REJECT_SITE_INFO;
        }

        if (siteDeleted && !localForgotten && accept) {
            result |= COPY_SITE_DELETION;
        } else if (!siteDeleted && localForgotten
                && (localDeletedTime == null || siteLastSeen == null || localDeletedTime.after(siteLastSeen))) {
            result |= PUSH_DELETION_TO_SITE;
        }
        return result;
    }

    /**
     * A vehicle configuration from a site is applied when it changed after the local one.
     */
    public static VehicleConfigUpdateState acceptSiteVehicleConfig(SettingsController settings, DeviceStateMetadata dsm, Device device) {
        if (dsm.vehicleConfig == null) {
            return VehicleConfigUpdateState.NOT_VEHICLE;
        }
        return isNewer(dsm.vehicleConfig, device) ? VehicleConfigUpdateState.ACCEPT : VehicleConfigUpdateState.IGNORE;
    }

    /**
     * A vehicle configuration pushed by the cloud management server is applied when it is for this
     * device (or names none) and changed after the local one.
     */
    public static boolean acceptCvmVehicleConfig(VehicleConfigMetadata config, Device device) {
        if (config == null) {
            return false;
        }
        if (config.did != null && device.getLongId() != null && !config.did.equals(device.getLongId())) {
            return false;
        }
        return isNewer(config, device);
    }

    private static boolean isNewer(VehicleConfigMetadata config, Device device) {
        Instant local = device.getVehicleConfigChangedTime();
        if (config.changeTime == null) {
            return local == null;
        }
        return local == null || config.changeTime.isAfter(local);
    }
}
