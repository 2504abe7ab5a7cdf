package com.albenex.pss.manager.webserver.api.settings;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * Saves a change to the settings for the resources that get their collaborators injected: the
 * same checks as SettingsResource.updateSettings (the body was sent, and was read from the
 * current settings version), then the change is applied to the locked copy and saved with the
 * caller's audit session.
 */
@Component
public class SettingsUpdater {

    private final Logic logic;
    private final Supplier<AuditSession> auditSessionProvider;

    public SettingsUpdater(Logic logic, Supplier<AuditSession> auditSessionProvider) {
        this.logic = logic;
        this.auditSessionProvider = auditSessionProvider;
    }

    public void update(BaseSettingsAdto adto, Consumer<Settings> updater) {
        if (adto == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Settings data not sent").build());
        } else if (adto.settingsVersion == 0) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Settings version not sent").build());
        }
        try (SettingsController.SettingsUpdateLock lockedSettings = logic.getSettings().lockForUpdate()) {
            Settings settings = lockedSettings.getNew();
            if (settings.getVersion() != adto.settingsVersion) {
                throw new PssWebApplicationException(ErrorAdto.Code.OPTIMISTIC_LOCK_VIOLATION, "errorSettingsStale");
            }
            updater.accept(settings);
            SettingsValidator.SettingsUpdateReport report = logic.settingsLogic().updateSettings(lockedSettings, auditSessionProvider.get());
            if (!report.isOk()) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Settings update failed").build());
            }
        }
    }
}
