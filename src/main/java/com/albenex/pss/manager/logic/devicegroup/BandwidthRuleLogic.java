/*
 * Computes an upload rate cap in bits per second for an external-agent device, but only while it
 * is connected over Wi-Fi. It looks up the device's bandwidth rule through DeviceGroupLogic and
 * evaluates the rule's rate-limit profile at the current time. It then asks the device's bandwidth
 * manager how much is free for the download batch. The result is the smallest of those two values
 * and the device's own maximum, and empty when no finite cap remains.
 */
package com.albenex.pss.manager.logic.devicegroup;

import com.albenex.pss.manager.logic.RateLimitEvaluator;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceController;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceGroup;
import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.util.DateUtil;

import java.util.Optional;
import java.util.stream.LongStream;

import org.springframework.stereotype.Service;

@Service
public class BandwidthRuleLogic {
    private final DeviceGroupLogic deviceGroupLogic;

    public BandwidthRuleLogic(DeviceGroupLogic deviceGroupLogic) {
        this.deviceGroupLogic = deviceGroupLogic;
    }

    /**
     * A device without a group falls back to the cached default group, and getDeviceGroupForDevice
     * throws when neither exists; a group without a rule maps to empty, and a deleted rule is
     * filtered out so it no longer limits anything.
     */
    Optional<VdsSiteBandwidthRule> getBandwidthRuleForDevice(Device device) {
        return Optional.of(deviceGroupLogic.getDeviceGroupForDevice(device))
                .map(DeviceGroup::getVdsSiteBandwidthRule)
                .filter(rule -> !rule.isDeleted());
    }

    public Optional<Long> calculateUploadRateBps(ExternalAgentDeviceController controller, DownloadBatch downloadBatch) {
        // Off Wi-Fi no cap is computed at all, and the caller receives empty.
        if (!controller.isConnectedOverWifi()) {
            return Optional.empty();
        }

        long deviceMaxSpeedBps = controller.getMaxUploadSpeedBps();

        Optional<Long> bandwidthRuleLimitBps = getBandwidthRuleForDevice(controller.getController().getDevice())
                .map(VdsSiteBandwidthRule::getRateLimitProfile)
                .flatMap(rateLimitProfile -> calculateMaxBitsPerSecond(controller, rateLimitProfile));

        // A missing bandwidth manager yields Long.MAX_VALUE, so it can never be the smallest value
        // in the minimum below.
        long bandwidthAvailableForDeviceBps = Optional.of(controller.getController())
                .map(DeviceController::getBandwidthManager)
                .map(bandwidthManager -> bandwidthManager.getAvailableBandwidthForDownload(deviceMaxSpeedBps, downloadBatch))
                .orElse(Long.MAX_VALUE);

        // Example: rule limit 8,000,000, available 5,000,000 and device maximum 10,000,000 give
        // 5,000,000; a missing rule limit counts as Long.MAX_VALUE.
        long maxBitsPerSecond = LongStream.of(
                bandwidthRuleLimitBps.orElse(Long.MAX_VALUE),
                bandwidthAvailableForDeviceBps,
                deviceMaxSpeedBps
        ).min().getAsLong();

        // Empty only when all three inputs were Long.MAX_VALUE, which needs the device maximum
        // itself to be that large.
        return maxBitsPerSecond == Long.MAX_VALUE ? Optional.empty() : Optional.of(maxBitsPerSecond);
    }

    /**
     * A fresh evaluator keyed by the controller's did is loaded with the profile and queried at
     * offset 0 for the current time.
     */
    private Optional<Long> calculateMaxBitsPerSecond(ExternalAgentDeviceController controller, VdsRateLimitProfile rateLimitProfile) {
        RateLimitEvaluator rateLimitEvaluator = new RateLimitEvaluator(controller.getDid());
        rateLimitEvaluator.setProfile(rateLimitProfile);
        int bitsPerMillisecond = rateLimitEvaluator.getBitsPerMillisecond(0, DateUtil.currentTimeMillis());
        // Integer.MAX_VALUE bits per millisecond is read as unlimited; otherwise multiplying by
        // 1000L in long arithmetic avoids int overflow, e.g. 2,000 bits/ms becomes 2,000,000 bps.
        return bitsPerMillisecond == Integer.MAX_VALUE ? Optional.empty() : Optional.of(bitsPerMillisecond * 1000L);
    }
}
