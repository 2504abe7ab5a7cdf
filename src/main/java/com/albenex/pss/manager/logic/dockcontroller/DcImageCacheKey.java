package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;

import java.util.List;

/**
 * Key of the dock controller image cache: the hardware revision and the extra hardware revisions
 * the dock's current image supports. Equality and hash come from the hardware requirements they
 * describe, so two lookups for the same revisions share one cache entry.
 */
public final class DcImageCacheKey extends DeviceImageHwRequirements {
    public DcImageCacheKey(String hardwareRevision, List<String> upgradeExtraHwRevs) {
        super(hardwareRevision, upgradeExtraHwRevs);
    }
}
