/*
 * Reads and saves the self-service settings and the profile list. A GET loads the profiles in
 * index order inside a read-only context. It then builds the response from the locked settings,
 * and uses the default settings when none are stored. A PUT first validates the request and
 * converts the profiles, so a bad profile fails before the settings are touched. It then writes a
 * new settings object through the settings update, stores the profiles and answers with a fresh
 * GET.
 */
package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.selfservice.SelfServiceEmailConfig;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.SelfServiceEmailConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.SelfServiceProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.SelfServiceSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * Self-service registration and password reset (/api/settings/self-service): the settings with
 * their three e-mail templates, and the profiles that map e-mail address patterns to the group a
 * registering user joins.
 */
@PssPermissionRequired(PssPermission.SELF_SERVICE_SETTINGS_VIEW)
public class SelfServiceSettingsResource extends PssSubResource {

    protected SelfServiceSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public SelfServiceSettingsAdto getSelfServiceSettings() {
        // Callers without the edit permission still get the data, flagged as read-only.
        boolean readOnly = !hasPermission(PssPermission.SELF_SERVICE_SETTINGS_EDIT);
        List<SelfServiceProfile> profiles;
        // The try block encloses the withLocked call, so the context stays open until the response
        // DTO has been built from the profiles.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            profiles = ctxt.db.selfServiceProfiles.findAllByIndexOrder();
            return SettingsResource.withLocked(this, s -> {
                // A settings row with no self-service settings stored gets the defaults instead of
                // null.
                SelfServiceSettings selfService = s.getSelfServiceSettings() != null ? s.getSelfServiceSettings()
                        : SelfServiceSettings.defaultSettings();
                return new SelfServiceSettingsAdto(s, readOnly, selfService, profiles);
            });
        }
    }

    @PUT
    @PssPermissionRequired(PssPermission.SELF_SERVICE_SETTINGS_EDIT)
    public SelfServiceSettingsAdto updateSelfServiceSettings(SelfServiceSettingsAdto adto) {
        if (adto == null) {
            throw noData();
        }
        // One value sets both verification expiry times; zero or a negative number is rejected
        // with a bad request.
        if (adto.verificationExpiryTimeMinutes <= 0) {
            throw badRequest("Invalid verification expiry time");
        }
        // A null list leaves the stored profiles alone; an empty list is converted to an empty
        // list and passed to updateProfiles.
        List<SelfServiceProfile> profiles = adto.profiles != null ? toProfiles(adto.profiles) : null;
        SettingsResource.updateSettings(this, adto, settings -> {
            // The stored settings, or the defaults, supply the values kept for fields that the
            // request leaves empty.
            SelfServiceSettings old = settings.getSelfServiceSettings() != null ? settings.getSelfServiceSettings()
                    : SelfServiceSettings.defaultSettings();
            // The stored object is replaced as a whole, so any field not assigned below gets what
            // the no-argument constructor gives, not the stored value.
            SelfServiceSettings updated = new SelfServiceSettings();
            updated.passwordResetEnabled = adto.passwordResetEnabled;
            updated.registrationEnabled = adto.registrationEnabled;
            updated.registrationTerms = adto.registrationTerms;
            updated.passwordResetVerificationExpiryTimeMinutes = adto.verificationExpiryTimeMinutes;
            updated.registrationVerificationExpiryTimeMinutes = adto.verificationExpiryTimeMinutes;
            // A null or empty label or link text keeps the old text, so these four texts cannot be
            // cleared to blank through this endpoint.
            updated.registerLabel = StringUtil.isEmpty(adto.registerLabel) ? old.registerLabel : adto.registerLabel;
            updated.registerLinkText = StringUtil.isEmpty(adto.registerLinkText) ? old.registerLinkText : adto.registerLinkText;
            updated.passwordResetLabel = StringUtil.isEmpty(adto.passwordResetLabel) ? old.passwordResetLabel : adto.passwordResetLabel;
            updated.passwordResetLinkText = StringUtil.isEmpty(adto.passwordResetLinkText) ? old.passwordResetLinkText : adto.passwordResetLinkText;
            // Each template is looked up on its own, so a request that only holds WELCOME keeps
            // the other two as stored.
            updated.welcomeEmail = template(adto, SelfServiceLogic.TemplateType.WELCOME, old.welcomeEmail);
            updated.alreadyRegisteredEmail = template(adto, SelfServiceLogic.TemplateType.ALREADY_REGISTERED, old.alreadyRegisteredEmail);
            updated.passwordResetEmail = template(adto, SelfServiceLogic.TemplateType.PASSWORD_RESET, old.passwordResetEmail);
            settings.setSelfServiceSettings(updated);
        });
        // Profiles are written in a separate call, after the settings update has returned.
        if (profiles != null) {
            getLogic().selfServiceLogic().updateProfiles(profiles);
        }
        // The answer is read back rather than built from the request, so it shows the fallback
        // values that were kept.
        return getSelfServiceSettings();
    }

    /** The template of that type from the request, or the current one when none is sent. */
    private static SelfServiceEmailConfig template(SelfServiceSettingsAdto adto, SelfServiceLogic.TemplateType type, SelfServiceEmailConfig current) {
        // The first template of the matching type wins and null entries are skipped; a match with
        // an empty subject or content fails the whole request instead of being ignored.
        if (adto.templates != null) {
            for (SelfServiceEmailConfigAdto t : adto.templates) {
                if (t != null && t.templateType == type) {
                    if (StringUtil.isEmpty(t.subjectTemplate) || StringUtil.isEmpty(t.contentTemplate)) {
                        throw badRequest("Empty e-mail template " + type);
                    }
                    return new SelfServiceEmailConfig(t.subjectTemplate, t.contentTemplate, t.sendAsHtml);
                }
            }
        }
        return current;
    }

    /** The profiles from the request: known ones (by id) updated, new ones created. */
    private List<SelfServiceProfile> toProfiles(List<SelfServiceProfileAdto> adtos) {
        List<SelfServiceProfile> profiles = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            for (SelfServiceProfileAdto p : adtos) {
                // A null entry or a missing pattern rejects the whole list before anything is
                // saved.
                if (p == null || StringUtil.isEmpty(p.addressPattern)) {
                    throw badRequest("Self-service profile without address pattern");
                }
                // The profile's group id and name are wrapped as a group-typed UserNameAdto for
                // sanitizeUserOrGroupFromDto, with errorSelfServiceProfileGroup as its error key.
                UserNameAdto groupName = new UserNameAdto(p.groupId, PssUserOrGroup.PssUserType.GROUP, p.groupName, null, null);
                PssUserOrGroup group = sanitizeUserOrGroupFromDto(groupName, false, PssUserOrGroup.PssUserType.GROUP, "errorSelfServiceProfileGroup");
                SelfServiceProfile wanted = new SelfServiceProfile(p.addressPattern, group, p.enabledForSelfService, p.orderIndex);
                // A missing id, or an id that matches no stored profile, makes a new profile
                // instead of failing.
                SelfServiceProfile existing = p.id != null ? ctxt.db.selfServiceProfiles.get(p.id) : null;
                if (existing != null) {
                    // Known profiles are changed in place from the wanted values, so the same
                    // entity is handed to updateProfiles.
                    existing.update(wanted);
                    profiles.add(existing);
                } else {
                    profiles.add(wanted);
                }
            }
        }
        return profiles;
    }
}
