package com.albenex.pss.manager.webserver.api;

import java.util.HashMap;
import java.util.Map;

import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

/**
 * The allowed-action letters of many users for one caller (a user list): they depend only on
 * whether the entry is a group and whether the caller supervises it, so each combination is
 * worked out once. Analytics enrolment ("k") is offered when analytics is on and the user
 * agreement does not have to be accepted by the user first.
 */
public class PssUserAllowedActionsCache {

    private final UserPermissionProvider visit;
    private final boolean externalAppConfigEnabled;
    private final boolean pendoEnabled;
    private final boolean pendoUserAgreementRequired;
    private final Map<String, String> cache = new HashMap<>();

    public PssUserAllowedActionsCache(UserPermissionProvider visit, boolean externalAppConfigEnabled, boolean pendoEnabled,
                                      boolean pendoUserAgreementRequired) {
        this.visit = visit;
        this.externalAppConfigEnabled = externalAppConfigEnabled;
        this.pendoEnabled = pendoEnabled;
        this.pendoUserAgreementRequired = pendoUserAgreementRequired;
    }

    public String getAllowedActions(PssUserOrGroup ug) {
        int relationship = PssUserResource.relationshipTo(visit, ug);
        String key = ug.isGroup() + ":" + relationship;
        return cache.computeIfAbsent(key, k -> {
            PssUserResource.PssUserAllowedActions actions =
                    new PssUserResource.PssUserAllowedActions(visit, ug.isGroup(), relationship, externalAppConfigEnabled);
            String letters = actions.asString();
            if (pendoEnabled && !pendoUserAgreementRequired && !ug.isGroup() && actions.canEditUserProperty()) {
                letters += "k";
            }
            return letters;
        });
    }
}
