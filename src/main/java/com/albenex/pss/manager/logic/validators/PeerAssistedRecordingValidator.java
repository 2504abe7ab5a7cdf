/*
 * Checks the peer-assisted recording settings of a device profile update against the values stored
 * before, and throws a bad-request error from PssResource when a changed value is out of range.
 * Both public overloads share the beacon timeout and tag sync checks, and the SVX overload also
 * checks the undock delay. Each range check fires only when the value actually changed. So an
 * out-of-range value that is already stored and is sent again unchanged passes.
 */
package com.albenex.pss.manager.logic.validators;

import com.albenex.pss.manager.webserver.api.PssResource;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileBaseVehicleConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileSvxConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileWgConfigAdto;

public class PeerAssistedRecordingValidator {
    
    /**
     * 2 * 3,600 * 1,000 = 7,200,000 ms, or two hours, and the beacon limit of 24 hours is
     * 86,400,000 ms; both fit in an int.
     */
    private static final int PAR_UNDOCK_DELAY_MILLISECONDS = 2 * 3_600 * 1_000;    
    private static final int PAR_BEACON_TIMEOUT_MILLISECONDS = 24 * 3_600 * 1_000;
    private static final int PAR_TAG_SYNC_TIMEOUT_SECONDS = 300; // (5 min)

    private PeerAssistedRecordingValidator() {
        // private constructor to hide the implicit public one
        throw new IllegalStateException("Utility class");
    }

    public static void validateParConfiguration(DeviceProfileBaseVehicleConfigAdto newParConf,
            DeviceProfileBaseVehicleConfigAdto oldParConf) {
        validateParBeaconTimeout(newParConf.parBeaconTimeoutMs, oldParConf.parBeaconTimeoutMs);
        validateParSyncTimeoutSeconds(newParConf.parGroupType, oldParConf.parGroupType,
                newParConf.parTagSyncTimeoutSeconds, oldParConf.parTagSyncTimeoutSeconds);
    }

    public static void validateParConfiguration(DeviceProfileSvxConfigAdto newParConf,
            DeviceProfileSvxConfigAdto oldParConf) {
        // The check applies only when the value changed. With old 9,000,000 and new 9,000,000 the
        // check passes. A new value of 7,200,001 or -1 fails, while 0 and 7,200,000 are accepted.
        if (newParConf.parUndockDelayMs != oldParConf.parUndockDelayMs &&
                (newParConf.parUndockDelayMs > PAR_UNDOCK_DELAY_MILLISECONDS || 
                            newParConf.parUndockDelayMs < 0)) {
            throw PssResource.badRequest("Invalid Suppress PAR after undocking");
        }
        validateParBeaconTimeout(newParConf.parBeaconTimeoutMs, oldParConf.parBeaconTimeoutMs);
        validateParSyncTimeoutSeconds(newParConf.parGroupType, oldParConf.parGroupType,
                newParConf.parTagSyncTimeoutSeconds, oldParConf.parTagSyncTimeoutSeconds);
    }

    private static void validateParBeaconTimeout(int newParBeaconTimeoutMilliseconds, int oldParBeaconTimeoutMilliseconds) {
        // The same pattern as the undock delay applies: the bounds 0 to 86,400,000 inclusive are
        // checked only for a changed timeout.
        if (newParBeaconTimeoutMilliseconds != oldParBeaconTimeoutMilliseconds && 
                (newParBeaconTimeoutMilliseconds > PAR_BEACON_TIMEOUT_MILLISECONDS ||
                        newParBeaconTimeoutMilliseconds < 0)) {
            throw PssResource.badRequest("Invalid PAR beacon timeout");
        }
    }

    /**
     * The tag sync check has two stages. First, a positive timeout is allowed only for
     * VEHICLE_BOUND groups, and this is checked again whenever either the timeout or the group
     * type changes. Second, the range 0 to 300 seconds is checked only when the timeout itself
     * changed. For example, moving the group away from VEHICLE_BOUND while keeping a timeout of 60
     * fails the first stage, whereas a timeout of 0 passes with any group type.
     */
    private static void validateParSyncTimeoutSeconds(DeviceProfileWgConfigAdto.PeerAssistedRecordingGroupType newParGroupType,
            DeviceProfileWgConfigAdto.PeerAssistedRecordingGroupType oldParGroupType, int newParTagSyncTimeoutSeconds,
            int oldParTagSyncTimeoutSeconds) {
        if ((newParTagSyncTimeoutSeconds != oldParTagSyncTimeoutSeconds || newParGroupType != oldParGroupType) && 
                newParTagSyncTimeoutSeconds > 0 &&
                newParGroupType != DeviceProfileWgConfigAdto.PeerAssistedRecordingGroupType.VEHICLE_BOUND) {
            throw PssResource.badRequest("PAR Tag Sync Timeout not supported for selected Group Type");
        }
        if (newParTagSyncTimeoutSeconds != oldParTagSyncTimeoutSeconds &&
                (newParTagSyncTimeoutSeconds < 0 || newParTagSyncTimeoutSeconds > PAR_TAG_SYNC_TIMEOUT_SECONDS)) {
            throw PssResource.badRequest("Invalid PAR Tag Sync Timeout");
        }
    }
}
