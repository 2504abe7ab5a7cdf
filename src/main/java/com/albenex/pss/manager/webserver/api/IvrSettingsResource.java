/*
 * REST endpoints under /ivr that read and change the IVR part of the shared settings: general
 * settings, channels, sensors, a whole-config import and export, and a vault device configuration.
 * Reads go through SettingsResource.withLocked and build DTOs marked read-only when the caller
 * lacks edit permission. Writes either pass a lambda to SettingsResource.updateSettings that
 * changes the new Settings, or take a SettingsUpdateLock directly, change getNew() and commit
 * through settingsLogic().updateSettings with the audit session. Every write to the IVR config,
 * unlike the vault update, then restarts the IVR logic through handleConfigChanged and returns a
 * fresh read, so the response shows the committed state.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.ivr.IvrConfig;
import com.albenex.pss.manager.logic.ivr.IvrLogic;
import com.albenex.pss.manager.logic.licence.LicenceLogic;
import com.albenex.pss.manager.logic.licence.PssDeviceLicenceGroup;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsController.SettingsUpdateLock;
import com.albenex.pss.manager.util.Ipv4Util;
import com.albenex.pss.manager.webserver.api.dto.CCVaultDeviceConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrChannelAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrSensorAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrSensorAdto.RecordingAction;
import com.albenex.pss.manager.webserver.api.dto.IvrSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrSettingsAdto.RecordingMode;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

/**
 * The class-level permission only allows viewing; each method that changes settings adds its own
 * IVR_SETTINGS_EDIT requirement on top.
 */
@Path("/ivr")
@PssPermissionRequired(PssPermission.IVR_SETTINGS_VIEW)
public class IvrSettingsResource extends PssRootResource {

    @GET
    @Path("/settings")
    public IvrConfigAdto getIvrConfig() {
        // The logic and the read-only flag are taken before the lock, so the DTO built inside the
        // lock only needs the settings and the current IVR errors.
        IvrLogic ivr = getLogic().ivrLogic();
        boolean readOnly = !hasPermission(PssPermission.IVR_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, (
            s -> new IvrConfigAdto(s, readOnly, false, ivr.getErrors())));
    }

    @PUT
    @Path("/settings")
    @PssPermissionRequired(PssPermission.IVR_SETTINGS_EDIT)
    public IvrSettingsAdto updateIvrSettings(IvrSettingsAdto adto) {
         if (adto.defaultUser != null) {
             // The default user is checked before anything is stored, so a rejected user leaves
             // the settings untouched.
             sanitizeUserFromDto(adto.defaultUser, true, "errorIvrDefaultUserIsGroup");
         }
         // "ALL" is accepted in any case. Any other value must name an existing channel. A null
         // defaultView is rejected as a bad request.
         if (adto.defaultView == null) {
             throwBadRequest("Missing default view");
         }
         if (!adto.defaultView.equalsIgnoreCase("ALL")) {
             try {
                 // The lookup uses the committed settings outside the update lock; a channel name
                 // that findChannel cannot find becomes a readable error naming the value sent.
                 getLogic().getSettings().getIvrConfig().findChannel(adto.defaultView);
             } catch (NoSuchElementException e) {
                 throw new PssWebApplicationException("errorUnknownChannelFormat", adto.defaultView);
             }
         }

        // A LinkedHashSet keeps the order in which bad addresses were sent and drops repeats, so
        // the error lists each bad address once.
        Set<String> invalidIps = new LinkedHashSet<>();
        List<String> validIps = new ArrayList<>();
        if (adto.loginOptionsIps != null) {
            for (String ipaddress : adto.loginOptionsIps) {
                try {
                    // The conversion result is discarded; the call is made only so that an
                    // IllegalArgumentException marks the address as invalid.
                    Ipv4Util.convertToCidr(ipaddress);
                    validIps.add(ipaddress);
                } catch (IllegalArgumentException e) {
                    invalidIps.add(ipaddress);
                }
            }
        }

        if (invalidIps.size() > 0) {
            // Each bad address is quoted before joining, e.g. abc and 1.2.3 become "abc" and
            // "1.2.3" in the message, and nothing is saved when any address fails.
            String msg = StringUtil.cList(invalidIps.stream().map(x -> "\"" + x + "\"").collect(Collectors.toList()));
            throw new PssWebApplicationException("errorInvalidIpAddresses", msg);
        }

        SettingsResource.updateSettings(this, adto, (s) -> {
            IvrConfig ivr = s.getIvrConfig();
            // The client's DTO replaces the stored general settings as a whole; fields that must
            // not be persisted are cleared before the save.
            ivr.settings = adto;
            ivr.settings.clearNonPersistentFields();

            // if the recording mode makes a sensor's recording action invalid, correct it
            for (IvrSensorAdto sensor : ivr.sensors) {
                // Changing the recording mode can leave existing sensors with actions that mode no
                // longer permits, so every sensor is brought in line here, in the same update.
                sensor.recordingAction = validateRecordingAction(sensor.recordingAction, ivr.settings.recordingMode);
            }
            s.setIvrConfig(ivr);
        });

        handleConfigChanged();

        // Returns only the settings part of a fresh read, taken after the restart.
        return getIvrConfig().settings;
    }

    @POST
    @Path("/channels")
    @PssPermissionRequired(PssPermission.IVR_SETTINGS_EDIT)
    public IvrConfigAdto createIvrChannel(IvrChannelAdto adto) {
        SettingsResource.updateSettings(this, adto, settings -> {
            IvrConfig config = settings.getIvrConfig();
            // Only channel types that need a licence are counted. The check uses >= because one
            // more channel is about to be added: with a limit of 2 and two licensed channels, a
            // third is rejected.
            if (adto.type.requiresLicence()) {
                long licencesUsed = config.channels.stream().filter((c) -> c.type.requiresLicence()).count();
                int licencesLimit = getLicencesLimit();
                if (licencesUsed >= licencesLimit) {
                    throw new PssWebApplicationException("errorIvrChannelLicenceLimit", licencesLimit);
                }
            }

            int nextId;
            if (config.channels.isEmpty()) {
                nextId = 0;
            } else {
                // The new id is one above the current highest, e.g. ids 0, 1 and 4 give 5, and an
                // empty list starts at 0. Because it depends on the highest id, deleting the top
                // channel lets its id be given out again.
                nextId = config.channels.stream().max((c1, c2) -> Integer.compare(c1.id, c2.id)).get().id + 1;
            }

            adto.id = nextId;
            config.channels.add(adto);
            settings.setIvrConfig(config);
        });

        handleConfigChanged();

        return getIvrConfig();
    }

    @GET
    @Path("/channels/{id}")
   public IvrChannelAdto getIvrChannel(@PathParam("id") int id) {
        // Editors get an editable view and everyone else a read-only one; the channel is picked by
        // the path id.
        boolean readOnly = !hasPermission(PssPermission.IVR_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new IvrChannelAdto(s, readOnly, id));
    }

    @PUT
    @Path("/channels")
    @PssPermissionRequired(PssPermission.IVR_SETTINGS_EDIT)
    public IvrConfigAdto updateIvrChannels(IvrConfigAdto adto) {
        SettingsResource.updateSettings(this, adto, (settings) -> {
            // The whole channel list is replaced with the one sent, with ids and names kept as the
            // client gives them.
            settings.getIvrConfig().channels = adto.channels;
        });

        handleConfigChanged();

        return getIvrConfig();
    }

    @GET
    @Path("/channels")
    public List<IvrChannelAdto> getIvrChannels() {
        // Reuses the full config read, so the list carries the same read-only marking as the full
        // view.
        IvrConfigAdto ivrAdto = getIvrConfig();
        return ivrAdto.channels;
    }

    @PUT
    @Path("/channels/{id}")
    @PssPermissionRequired(PssPermission.IVR_SETTINGS_EDIT)
    public IvrConfigAdto updateIvrChannel(IvrChannelAdto adto) {
        SettingsResource.updateSettings(this, adto, (settings -> {
            IvrConfig config = settings.getIvrConfig();
            // This must run before copy, because it finds references by the stored channel's old
            // name; after copy that name would already be overwritten.
            editReferencesToChannelName(config, adto.id, adto.name);

            config.findChannel(adto.id).copy(adto);
            settings.setIvrConfig(config);
        }));

        handleConfigChanged();

        return getIvrConfig();
    }

    @DELETE
    @Path("/channels/{id}")
    @PssPermissionRequired(PssPermission.IVR_SETTINGS_EDIT)
    public IvrConfigAdto deleteIvrChannel(@PathParam("id") int id) {
        // try-with-resources releases the update lock even when the save throws.
        try (SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            Settings set = lockedSettings.getNew();
            IvrConfig config = set.getIvrConfig();
            // References to the channel are cleared to an empty name before removal, because
            // editReferencesToChannelName needs to find the channel by id.
            editReferencesToChannelName(config, id, "");
            config.channels.removeIf((c) -> c.id == id);
            set.setIvrConfig(config);
            getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
        }

        handleConfigChanged();

        return getIvrConfig();
    }

    @POST
    @Path("/sensors")
    @PssPermissionRequired(PssPermission.IVR_SETTINGS_EDIT)
    public IvrConfigAdto createIvrSensor(IvrSensorAdto adto) {

        SettingsResource.updateSettings(this, adto, settings -> {
            IvrConfig config = settings.getIvrConfig();

            int nextId;
            if (config.sensors.isEmpty()) {
                nextId = 0;
            } else {
                // Same rule as for channels: one above the highest sensor id, or 0 when there are
                // no sensors.
                nextId = config.sensors.stream().max((s1, s2) -> Integer.compare(s1.id, s2.id)).get().id + 1;
            }

            adto.id = nextId;
            config.sensors.add(adto);
            settings.setIvrConfig(config);
        });

        handleConfigChanged();

        return getIvrConfig();
    }


    @GET
    @Path("/sensors/{id}")
    public IvrSensorAdto getIvrSensor(@PathParam("id") int id) {
        boolean readOnly = !hasPermission(PssPermission.IVR_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new IvrSensorAdto(s, readOnly, id));
    }

    @PUT
    @Path("/sensors/{id}")
    @PssPermissionRequired(PssPermission.IVR_SETTINGS_EDIT)
    public IvrConfigAdto updateIvrSensor(IvrSensorAdto adto) {
        SettingsResource.updateSettings(this, adto, (settings -> {
            IvrConfig config = settings.getIvrConfig();
            // The sensor is chosen by the id in the body and updated in place by copying the sent
            // fields into it.
            config.findSensor(adto.id).copy(adto);
            settings.setIvrConfig(config);
        }));

        handleConfigChanged();

        return getIvrConfig();
    }

    @DELETE
    @Path("/sensors/{id}")
    @PssPermissionRequired(PssPermission.IVR_SETTINGS_EDIT)
    public IvrConfigAdto deleteIvrSensor(@PathParam("id") int id) {
        Logic logic = getLogic();
        try (SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            Settings set = lockedSettings.getNew();
            IvrConfig config = set.getIvrConfig();
            config.sensors.removeIf((c) -> c.id == id);
            set.setIvrConfig(config);
            logic.settingsLogic().updateSettings(lockedSettings, getAuditSession());
        }

        handleConfigChanged();

        return getIvrConfig();
    }


    @POST
    @Path("/refresh-config")
    @PssPermissionRequired(PssPermission.IVR_SETTINGS_EDIT)
    public void refreshIvr() {
        try {
            // Any failure during the restart is turned into a generic restart error for the
            // client.
            getLogic().ivrLogic().restart();
        } catch (Exception e) {
            throw new PssWebApplicationException("errorGenericRestartingServer");
        }
    }

    @POST
    @Path("/all-settings")
    @PssPermissionRequired(PssPermission.IVR_SETTINGS_EDIT)
    public IvrConfigAdto importSettings(IvrConfigAdto adto) {
        // An import must carry both settings and channels; sensors may be missing.
        if (adto == null || adto.settings == null || adto.channels == null) {
            throwBadRequest("Invalid IVR config file");
        }

        // Here the whole imported list is counted, so the check is > rather than >=: with a limit
        // of 3, three licensed channels are accepted.
        long licencesUsed = adto.channels.stream().filter((c) -> c.type.requiresLicence()).count();
        int licencesLimit = getLicencesLimit();
        if (licencesUsed > licencesLimit) {
            throw new PssWebApplicationException("errorIvrChannelLicenceLimit", licencesLimit);
        }

        try (SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            Settings set = lockedSettings.getNew();
            IvrSettingsAdto oldSettings = set.getIvrConfig().settings;

            // A fresh IvrConfig is built, so nothing from the current IVR config survives except
            // the id and name copied back below.
            IvrConfig config = new IvrConfig();
            config.settings = adto.settings;
            config.channels = adto.channels;
            // A missing sensor list becomes an empty one, so later loops over sensors still work.
            config.sensors = adto.sensors != null ? adto.sensors : new ArrayList<>();

            // make sure to keep entity's id and name
            config.settings.id = oldSettings.id;
            config.settings.name = oldSettings.name;

            config.settings.clearNonPersistentFields();
            set.setIvrConfig(config);
            getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
        }

        handleConfigChanged();

        return getIvrConfig();
    }

    @GET
    @Path("/all-settings")
    public Response exportSettings() {
        // The exported config gets id 0 and no name; on import these are ignored and the receiving
        // installation keeps its own id and name.
        IvrConfig ivrConfig = ObjectUtil.serialisedCopy(getLogic().getSettings().getIvrConfig());
        ivrConfig.settings.id = 0;
        ivrConfig.settings.name = null;

        ivrConfig.settings.clearNonPersistentFields();

        String json = MetadataGsonBuilder.createWebApiGson(false).toJson(ivrConfig);
        // The JSON is sent as a downloadable file, and the export is recorded under the IVR
        // settings export audit type.
        return createFileDownloadResponse(json, "ivrConfig.txt", AuditTemplateType.IVR_SETTINGS_EXPORTED);
    }

    @GET
    @Path("/vault-config")
    public CCVaultDeviceConfigAdto getVaultConfig() {
        // The read-only flag is decided inside the locked read, in the same way as in the other
        // getters.
        return SettingsResource.withLocked(this, settings -> {
            boolean readOnly = !hasPermission(PssPermission.IVR_SETTINGS_EDIT);
            return new CCVaultDeviceConfigAdto(settings, readOnly);
        });
    }

    @PUT
    @Path("/vault-config")
    @PssPermissionRequired(PssPermission.IVR_SETTINGS_EDIT)
    public CCVaultDeviceConfigAdto updateVaultConfig(CCVaultDeviceConfigAdto adto) {
        try (SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            Settings set = lockedSettings.getNew();
            // The vault configuration is stored as the raw JSON string sent, and no IVR restart
            // follows.
            set.setCcPatrolVaultConfig(adto.json);
            getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
        }
        return getVaultConfig();
    }


    /**
     * Returns 0 when there is no licence map or it has no IVR entry, so no channel type that needs
     * a licence can then be added.
     */
    private int getLicencesLimit() {
        LicenceLogic licenceLogic = getLogic().licenceLogic();
        Map<PssDeviceLicenceGroup, Integer> deviceLicences = licenceLogic.getDeviceLicences();
        if (deviceLicences != null) {
            Integer licencesLimit = deviceLicences.get(PssDeviceLicenceGroup.IVR);
            return licencesLimit == null ? 0 : licencesLimit;
        } else {
            return 0;
        }
    }

    /**
     * ALWAYS turns every action into NONE. AUTO keeps only FORCE_RECORDING_WHILE_ACTIVE_AUTO_STOP
     * and turns anything else into NONE. Any other mode, including null, returns the action
     * unchanged.
     */
    private static RecordingAction validateRecordingAction(RecordingAction action, RecordingMode mode) {
        if (mode == RecordingMode.ALWAYS) {
            return RecordingAction.NONE;
        } else if (mode == RecordingMode.AUTO) {
            if (action != RecordingAction.FORCE_RECORDING_WHILE_ACTIVE_AUTO_STOP) {
                return RecordingAction.NONE;
            }
        }
        return action;
    }

    /**
     * References are matched by channel name with StringUtil.areEqual on the default view and on
     * each sensor's active and inactive views. For example, renaming Lobby to Front changes every
     * Lobby reference to Front. If findChannel returns null, nothing is changed.
     */
    private void editReferencesToChannelName(IvrConfig ivrConfig, int id, String newChannelName) {
        IvrChannelAdto channel = ivrConfig.findChannel(id);
        if (channel == null) {
            return;
        }
        if (StringUtil.areEqual(ivrConfig.settings.defaultView, channel.name)) {
            ivrConfig.settings.defaultView = newChannelName;
        }

        for (IvrSensorAdto s : ivrConfig.sensors) {
            if (StringUtil.areEqual(s.onActiveView, channel.name)) {
                s.onActiveView = newChannelName;
            }
            if (StringUtil.areEqual(s.onInactiveView, channel.name)) {
                s.onInactiveView = newChannelName;
            }
        }
    }

    private void handleConfigChanged() {
        // A restart makes the IVR logic work from the settings just saved.
        getLogic().ivrLogic().restart();
    }
}
