/*
 * Answers permission checks for a PSS user or group signed in over ONVIF by wrapping it in a
 * PssLoggedInUser built once in the constructor. General permissions are decided by the shared
 * Logic against that wrapper's subject.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

/**
 * The permissions of a PSS user who authenticated to the ONVIF server with their ONVIF
 * credentials. Object-specific permissions are not granted over ONVIF.
 */
public class OnvifUserPermissionProvider implements UserPermissionProvider {

    private final Logic logic;
    private final PssLoggedInUser user;

    public OnvifUserPermissionProvider(Logic logic, PssUserOrGroup user) {
        this.logic = logic;
        // Built once here, so getSubject and getLoggedInUser always read from the same wrapper for
        // the provider's whole life.
        this.user = new PssLoggedInUser(logic, user, false);
    }

    public PssSubject getSubject() {
        return user.getSubject();
    }

    @Override
    public boolean hasPermission(PssPermission permission) {
        PssSubject subject = getSubject();
        // All three conditions must hold. They are checked left to right, so a null subject or a
        // disabled permission returns false without asking Logic.
        return subject != null && !PssPermissions.isDisabled(permission) && logic.havePermission(subject, permission);
    }

    @Override
    public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long objectId, SpecificActionPermission.ActionType actionType) {
        return false;
    }

    @Override
    public PssLoggedInUser getLoggedInUser() {
        return user;
    }
}
