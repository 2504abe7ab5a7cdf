/*
 * Tracks one device group's live rate limit. A RateLimitEvaluator loaded with the group rule's
 * profile gives the current limit. applyRateLimit pushes that limit to the download manager
 * registration and reports it through the callback whenever it changes. As a
 * DownloadBandwidthManager it also answers per-device bandwidth queries from the scheduler
 * resource or the current limit. Instances come only from create, which registers before the first
 * applyRateLimit so downloadRegistration is set before any send. The group reference is guarded by
 * the instance lock, while the registration and the current limit are volatile so they can be read
 * without it.
 */
package com.albenex.pss.manager.logic.devicegroup;

import com.albenex.pss.manager.logic.RateLimitEvaluator;
import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadManager;
import com.albenex.pss.manager.logic.download.DownloadManagerDockControllerRegistration;
import com.albenex.pss.manager.logic.download.scheduler.RateLimitSchedulerResource;
import com.albenex.pss.manager.model.DeviceGroup;
import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.util.DateUtil;

import java.util.Optional;
import java.util.function.Consumer;

public class DeviceGroupController implements DownloadBandwidthManager {
    private final RateLimitEvaluator rateLimiter;
    private final Consumer<DeviceGroupController> onBandwidthChanged;
    private volatile DownloadManagerDockControllerRegistration downloadRegistration;
    private DeviceGroup deviceGroup;
    /**
     * Integer.MAX_VALUE is not a multiple of 1000 while every computed limit is, so the first
     * applyRateLimit from create always counts as a change and sends.
     */
    private volatile long currentRateLimitBitsPerSecond = Integer.MAX_VALUE;

    public static DeviceGroupController create(DownloadManager downloadManager, DeviceGroup deviceGroup,
                                               RateLimitEvaluator rateLimiter, Consumer<DeviceGroupController> onBandwidthChanged) {
        DeviceGroupController controller = new DeviceGroupController(deviceGroup, rateLimiter, onBandwidthChanged);
        // Must precede applyRateLimit, which calls setRateLimit on this registration when the
        // limit changes.
        controller.downloadRegistration = downloadManager.registerDockController(controller);
        controller.applyRateLimit(false, DateUtil.currentTimeMillis());
        return controller;
    }

    private DeviceGroupController(DeviceGroup deviceGroup, RateLimitEvaluator rateLimiter,
                                  Consumer<DeviceGroupController> onBandwidthChanged) {
        this.deviceGroup = deviceGroup;
        this.rateLimiter = rateLimiter;
        this.onBandwidthChanged = onBandwidthChanged;
        // The evaluator gets its profile before create registers the controller, so the first
        // evaluation already uses the group's rule.
        updateRateLimiter(deviceGroup);
    }

    private void updateRateLimiter(DeviceGroup deviceGroup) {
        // A group with no rule hands the evaluator a null profile.
        VdsRateLimitProfile rateLimitProfile = Optional.ofNullable(deviceGroup.getVdsSiteBandwidthRule())
                .map(VdsSiteBandwidthRule::getRateLimitProfile)
                .orElse(null);
        rateLimiter.setProfile(rateLimitProfile);
    }

    public synchronized String getDeviceGroupId() {
        return deviceGroup.getId().toString();
    }

    public synchronized VdsSiteBandwidthRule getBandwidthRule() {
        return deviceGroup.getVdsSiteBandwidthRule();
    }

    /**
     * The group and profile are swapped together under the lock, so readers never see one without
     * the other. The new limit is applied outside the lock and sent before configChanged tells the
     * registration to re-read its configuration.
     */
    void updateDeviceGroup(DeviceGroup updatedDeviceGroup) {
        synchronized (this) {
            deviceGroup = updatedDeviceGroup;
            updateRateLimiter(updatedDeviceGroup);
        }
        applyRateLimit(false, DateUtil.currentTimeMillis());
        downloadRegistration.configChanged();
    }

    @Override
    public void applyRateLimit(boolean forceResend, long now) {
        long newRateLimitBitsPerSecond;
        boolean rateLimitChanged;

        // Compare and store happen atomically, so of several concurrent callers only one detects a
        // given change. The registration call and callback then run without holding this monitor.
        synchronized (this) {
            newRateLimitBitsPerSecond = getCurrentRateLimitBitsPerSecond(now);
            rateLimitChanged = newRateLimitBitsPerSecond != currentRateLimitBitsPerSecond;
            if (rateLimitChanged) {
                currentRateLimitBitsPerSecond = newRateLimitBitsPerSecond;
            }
        }

        // forceResend sends the unchanged limit again; the callback is optional and may be null.
        if (rateLimitChanged || forceResend) {
            downloadRegistration.setRateLimit(newRateLimitBitsPerSecond);

            if (onBandwidthChanged != null) {
                onBandwidthChanged.accept(this);
            }
        }
    }

    private long getCurrentRateLimitBitsPerSecond(long now) {
        // Offset 0 asks for the limit at now; the long multiply avoids int overflow, e.g. 5,000
        // bits/ms gives 5,000,000 bps.
        int newLimit = rateLimiter.getBitsPerMillisecond(0, now);
        return (newLimit * 1000L);
    }

    @Override
    public String toString() {
        return "DeviceGroupController[" + deviceGroup.getName() + "]";
    }

    @Override
    public long getMaximumBandwidth() {
        return currentRateLimitBitsPerSecond;
    }

    @Override
    public long getAvailableBandwidthForDownload(long deviceMaxSpeed, DownloadBatch downloadBatch) {
        // Without scheduling the device maximum passes through unchanged.
        if (!isSchedulingEnabled()) {
            return deviceMaxSpeed;
        }

        VdsSiteBandwidthRule bandwidthRule = getBandwidthRule();
        // With a rule and a scheduler resource, the resource's share for this batch is capped by
        // the device maximum; otherwise the current group limit caps it instead.
        if (bandwidthRule != null) {
            RateLimitSchedulerResource resource = downloadRegistration.getRateLimitResource();
            if (resource != null) {
                long available = resource.getAvailableBandwidth(downloadBatch);
                return Math.min(available, deviceMaxSpeed);
            }
        }

        return Math.min(getMaximumBandwidth(), deviceMaxSpeed);
    }

    @Override
    public boolean isHighPriorityDownload() {
        return false;
    }

    @Override
    public boolean isSchedulingEnabled() {
        VdsSiteBandwidthRule bandwidthRule = getBandwidthRule();
        return bandwidthRule != null && bandwidthRule.isScheduling();
    }

    @Override
    public synchronized VdsSiteBandwidthRule getSharedBandwidthRuleOrNull() {
        // Only a rule flagged as a bandwidth group counts as shared; any other rule, or none,
        // gives null.
        return Optional.ofNullable(deviceGroup.getVdsSiteBandwidthRule())
                .filter(VdsSiteBandwidthRule::getBandwidthGroup)
                .orElse(null);
    }

    @Override
    public synchronized boolean isSlowDownloadDockController() {
        // A group without a rule is never treated as slow.
        return Optional.ofNullable(deviceGroup.getVdsSiteBandwidthRule())
                .map(VdsSiteBandwidthRule::getSlow)
                .orElse(false);
    }
}
