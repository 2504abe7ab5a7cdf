/*
 * Manages device groups: persistence and audit for create and update, assigning devices to groups,
 * and one live DeviceGroupController per group, kept in a map keyed by group id. The constructor
 * loads every stored group and builds its controller. It then caches the default group from
 * settings and starts a task that re-evaluates every controller's rate limit just after each whole
 * minute, so time-based profiles take effect. A group or rule change is saved first and then
 * pushed to the matching controller, to cached device controllers, to the default-group cache and
 * to listeners. The map is filled at startup and on each create, and the update paths look
 * controllers up without a null check.
 */
package com.albenex.pss.manager.logic.devicegroup;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.RateLimitEvaluator;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.download.DownloadManager;
import com.albenex.pss.manager.logic.vds.BandwidthRulesLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceGroup;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.repositories.PssDatabaseContextProvider;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.api.dto.UpdateDeviceGroupAdto;
import com.albenex.pss.spring.ProvidersConfiguration;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

@Service
public class DeviceGroupLogic {
    private static final Log LOG = Log.makeLog();

    private final PssDatabaseContextProvider databaseContextProvider;
    private final AuditLogic auditLogic;
    private final PssServerListenerSet listeners;
    private final BandwidthRulesLogic bandwidthRulesLogic;
    private final DeviceLogic deviceLogic;
    private final DownloadManager downloadManager;
    private final ProvidersConfiguration.LongTaskScheduler longTaskScheduler;
    /**
     * A concurrent map: it is read from the scheduler thread and written when groups are created.
     */
    private final Map<Long, DeviceGroupController> deviceGroupControllers = new ConcurrentHashMap<>();
    /**
     * If settings supply no default group, getDeviceGroupForDevice throws for devices that have no
     * group of their own.
     */
    private final AtomicReference<DeviceGroup> cachedDefaultDeviceGroup = new AtomicReference<>();

    public DeviceGroupLogic(PssDatabaseContextProvider databaseContextProvider, AuditLogic auditLogic,
                            PssServerListenerSet listeners, SettingsController settingsController,
                            BandwidthRulesLogic bandwidthRulesLogic, DeviceLogic deviceLogic,
                            DownloadManager downloadManager, ProvidersConfiguration.LongTaskScheduler longTaskScheduler) {
        this.databaseContextProvider = databaseContextProvider;
        this.auditLogic = auditLogic;
        this.listeners = listeners;
        this.bandwidthRulesLogic = bandwidthRulesLogic;
        this.deviceLogic = deviceLogic;
        this.downloadManager = downloadManager;
        this.longTaskScheduler = longTaskScheduler;

        // Controllers are built for every stored group before the refresh task starts, so the
        // first run covers them all.
        try (PssHibernateThreadContext ctxt = databaseContextProvider.getReadOnlyContext()) {
            ctxt.db.deviceGroups.findAll().forEach(this::createDeviceGroupController);
        }

        cachedDefaultDeviceGroup.set(settingsController.getDefaultDeviceGroup());

        scheduleRateLimitUpdate();
    }

    void defaultDeviceGroupUpdated(DeviceGroup deviceGroup) {
        cachedDefaultDeviceGroup.set(deviceGroup);
    }

    private void scheduleRateLimitUpdate() {
        long now = System.currentTimeMillis();
        // next whole minute, run slightly after it
        long nextUpdateTime = ((now + 59999) / 60000) * 60000;
        // The extra 15 ms places each run just after the minute boundary.
        longTaskScheduler.scheduleLongTask(refreshRateLimitsAndScheduleNextRun(), nextUpdateTime - now + 15, TimeUnit.MILLISECONDS);
    }

    /**
     * Each run schedules the next, even when the refresh throws.
     */
    private Runnable refreshRateLimitsAndScheduleNextRun() {
        // The constructor starts the chain once and each run schedules exactly one successor, so
        // there is one pending run at a time.
        return () -> {
            try {
                refreshRateLimits();
            } finally {
                scheduleRateLimitUpdate();
            }
        };
    }

    private void refreshRateLimits() {
        long now = System.currentTimeMillis();
        // All controllers share one timestamp, and forceResend is false so only limits that
        // actually changed are sent.
        deviceGroupControllers.values().forEach(deviceGroupController -> deviceGroupController.applyRateLimit(false, now));
    }

    public DeviceGroup createDeviceGroup(String deviceGroupName, VdsSiteBandwidthRule bandwidthRule, AuditSession auditSession) {
        // The name is trimmed, and a null or blank name is rejected before anything is stored.
        deviceGroupName = StringUtil.trimToNull(deviceGroupName);
        if (deviceGroupName == null) {
            throw new IllegalArgumentException("Device group name is required");
        }

        DeviceGroup deviceGroup = new DeviceGroup();
        deviceGroup.setName(deviceGroupName);
        deviceGroup.setVdsSiteBandwidthRule(bandwidthRule);

        // Save and audit share one transaction; the controller is only built after commit, keyed
        // by the group's id.
        try (PssHibernateThreadContext ctxt = databaseContextProvider.getContext()) {
            ctxt.db.deviceGroups.save(deviceGroup);
            auditLogic.logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.DEVICE_GROUP_CREATED,
                    deviceGroup.getName());
            ctxt.commit();
        }

        createDeviceGroupController(deviceGroup);
        listeners.fireDeviceGroupChanged(deviceGroup);

        return deviceGroup;
    }

    private void createDeviceGroupController(DeviceGroup deviceGroup) {
        // Every limit change for the group is forwarded to the external agent device manager.
        Consumer<DeviceGroupController> onBandwidthChanged = deviceGroupController -> {
            deviceLogic.getExternalAgentDeviceManager().bandwidthRuleChangedForGroup(deviceGroupController);
        };
        DeviceGroupController controller = DeviceGroupController.create(downloadManager, deviceGroup, new RateLimitEvaluator(deviceGroup.getName()),
                onBandwidthChanged);
        // put replaces any controller already mapped to this id.
        deviceGroupControllers.put(deviceGroup.getId(), controller);
    }

    public DeviceGroup updateDeviceGroup(UpdateDeviceGroupAdto deviceGroupDto, AuditSession auditSession) {
        // Everything is validated before any field changes. The group must exist, and a given rule
        // id must resolve to a rule that is not deleted. A null rule id leaves bandwidthRule null,
        // so a group that currently has a rule gets it cleared.
        DeviceGroup deviceGroup = findByIdOrThrow(deviceGroupDto.id);
        VdsSiteBandwidthRule bandwidthRule = null;
        Long bandwidthRuleId = deviceGroupDto.bandwidthRuleId;
        if (bandwidthRuleId != null) {
            bandwidthRule = bandwidthRulesLogic.findById(bandwidthRuleId);
            if (bandwidthRule == null || bandwidthRule.isDeleted()) {
                throw new PssWebApplicationException(Response.Status.NOT_FOUND, "errorBandwidthRuleDoesNotExist");
            }
        }

        boolean changed = false;

        // May throw for a duplicate name or for an attempt to rename the default group.
        if (canChangeDeviceGroupName(deviceGroup, deviceGroupDto)) {
            deviceGroup.setName(deviceGroupDto.name.trim());
            changed = true;
        }

        if (canChangeDeviceGroupBandwidthRule(deviceGroup, bandwidthRule)) {
            deviceGroup.setVdsSiteBandwidthRule(bandwidthRule);
            changed = true;
        }

        if (changed) {
            try (PssHibernateThreadContext ctxt = databaseContextProvider.getContext()) {
                ctxt.db.deviceGroups.update(deviceGroup);

                // The audit entry is written after the commit but still inside the context.
                ctxt.commit();

                auditLogic.logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.DEVICE_GROUP_UPDATED, deviceGroup);
            }

            // The controller is refreshed first, then cached device controllers, then the
            // default-group cache.
            DeviceGroupController controller = deviceGroupControllers.get(deviceGroup.getId());
            controller.updateDeviceGroup(deviceGroup);

            deviceLogic.refreshDeviceGroupOnCachedControllers(deviceGroup);

            if (isDefaultGroup(deviceGroup)) {
                defaultDeviceGroupUpdated(deviceGroup);
            }
        }

        // Listeners are notified even when nothing changed.
        listeners.fireDeviceGroupChanged(deviceGroup);

        return deviceGroup;
    }

    public DeviceGroup findByName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Device group name is required");
        }

        try (PssHibernateThreadContext ctxt = databaseContextProvider.getReadOnlyContext()) {
            return ctxt.db.deviceGroups.findByName(name);
        }
    }

    public List<DeviceGroup> getAllDeviceGroups() {
        try (PssHibernateThreadContext ctxt = databaseContextProvider.getReadOnlyContext()) {
            return ctxt.db.deviceGroups.findAll();
        }
    }

    private DeviceGroup findByIdOrThrow(Long id) {
        return Optional.ofNullable(findById(id))
                .orElseThrow(() -> new PssWebApplicationException(Response.Status.NOT_FOUND, "errorDeviceGroupDoesNotExist"));
    }

    public DeviceGroup findById(Long id) {
        // A null id is a caller error and throws IllegalArgumentException, unlike an unknown id,
        // which returns what the repository gives.
        if (id == null) {
            throw new IllegalArgumentException("Device group ID is required");
        }
        try (PssHibernateThreadContext ctxt = databaseContextProvider.getReadOnlyContext()) {
            return ctxt.db.deviceGroups.findById(id);
        }
    }

    public Set<String> assignDevicesToDefaultGroup(Collection<String> deviceIds, AuditSession auditSession) {
        return assignDevicesToDeviceGroup(null, deviceIds, auditSession);
    }

    public Set<String> assignDevicesToDeviceGroup(Long deviceGroupId, Collection<String> devicesIds, AuditSession auditSession) {
        // A null id means the default group from the cache, and devices are then given a null
        // group but the default group's controller.
        boolean assignToDefaultGroup = (deviceGroupId == null);
        DeviceGroup deviceGroup = assignToDefaultGroup ? cachedDefaultDeviceGroup.get() : findByIdOrThrow(deviceGroupId);
        DeviceGroupController deviceGroupController = deviceGroupControllers.get(deviceGroup.getId());
        // Unknown device ids are dropped; if none remain, the method returns an empty set and
        // writes no audit entry.
        List<DeviceController> deviceControllers = devicesIds.stream()
                .map(deviceLogic::findDeviceController)
                .filter(Objects::nonNull)
                .toList();

        if (deviceControllers.isEmpty()) {
            return Set.of();
        }

        Set<String> deviceShortIds = new HashSet<>();

        // A failure on one device is logged and skipped, so the returned set and the audit entry
        // list only devices that were actually assigned.
        deviceControllers.forEach(deviceController -> {
            try {
                deviceController.setDeviceGroup(assignToDefaultGroup ? null : deviceGroup, deviceGroupController);
                deviceShortIds.add(deviceController.getShortId());
            } catch (Exception e) {
                LOG.error("Failed to assign device group '%s' to device '%s', reason: %s",
                        deviceGroup.getName(), deviceController.getShortId(), e.getMessage());
            }
        });

        auditLogic.logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.DEVICE_GROUP_DEVICES_ADDED,
                deviceShortIds, deviceGroup.getName());

        return deviceShortIds;
    }

    public @NotNull DeviceGroup getDeviceGroupForDevice(Device device) {
        // A device without its own group resolves to the cached default; requireNonNull throws
        // with the device's long id when both are missing.
        DeviceGroup deviceGroup = Optional.of(device)
                .map(Device::getDeviceGroup)
                .orElse(cachedDefaultDeviceGroup.get());

        return Objects.requireNonNull(deviceGroup,
                "No device group and no default device group configured for device " + device.getLongId());
    }

    public DeviceGroupController getDeviceGroupController(Long deviceGroupId) {
        return deviceGroupControllers.get(deviceGroupId);
    }

    public void bandwidthRuleUpdated(VdsSiteBandwidthRule rule, AuditSession auditSession) {
        List<DeviceGroup> affectedGroups;
        // In a single transaction a deleted rule is cleared, audited and saved on every group that
        // used it. For any rule, each group's controller then re-reads the group so the new
        // profile and limit apply. Controllers are updated before the commit.
        try (PssHibernateThreadContext context = databaseContextProvider.getContext()) {
            affectedGroups = context.db.deviceGroups.findByBandwidthRuleId(rule.getId());

            for (DeviceGroup deviceGroup : affectedGroups) {
                if (rule.isDeleted()) {
                    auditLogic.logAudit(AuditEntryBuilder.create(auditSession),
                            AuditTemplateType.DEVICE_GROUP_BANDWIDTH_RULE_CLEARED, deviceGroup.getName());

                    deviceGroup.setVdsSiteBandwidthRule(null);
                    context.db.deviceGroups.update(deviceGroup);
                }

                DeviceGroupController controller = deviceGroupControllers.get(deviceGroup.getId());
                controller.updateDeviceGroup(deviceGroup);
            }

            context.commit();
        }

        // Cache refresh and listener events happen only after the transaction has committed and
        // closed.
        affectedGroups.stream().filter(this::isDefaultGroup).forEach(this::defaultDeviceGroupUpdated);
        affectedGroups.forEach(listeners::fireDeviceGroupChanged);
    }

    private boolean canChangeDeviceGroupBandwidthRule(DeviceGroup deviceGroup, VdsSiteBandwidthRule bandwidthRule) {
        // A change is reported when ObjectUtil.areEqual finds the current and requested rules
        // different, so a null request clears an assigned rule.
        return !ObjectUtil.areEqual(deviceGroup.getVdsSiteBandwidthRule(), bandwidthRule);
    }

    private boolean canChangeDeviceGroupName(DeviceGroup deviceGroup, UpdateDeviceGroupAdto deviceGroupDto) {
        // A blank or unchanged name means no change. A new name is checked for duplicates before
        // the default-group check, and findByName opens its own read-only context.
        String newDeviceGroupName = StringUtil.trimToNull(deviceGroupDto.name);
        if (newDeviceGroupName != null && !ObjectUtil.areEqual(deviceGroup.getName(), newDeviceGroupName)) {
            if (findByName(newDeviceGroupName) != null) {
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorDeviceGroupAlreadyExists");
            }

            if (isDefaultGroup(deviceGroup)) {
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorDeviceGroupCannotChangeDefaultName");
            }

            return true;
        }
        return false;
    }

    public boolean isDefaultGroup(DeviceGroup deviceGroup) {
        // Whether a group is the default is judged against the cached default group, not against a
        // fresh settings lookup.
        return ObjectUtil.areEqual(cachedDefaultDeviceGroup.get(), deviceGroup);
    }
}
