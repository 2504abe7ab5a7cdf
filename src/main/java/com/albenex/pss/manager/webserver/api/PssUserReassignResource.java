package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.POST;

/**
 * Hands over what one user has to another (/api/users/reassign): the videos and incidents shared
 * with the user (moved, deleted or kept) and the export jobs the user owns. The database work is
 * PssUserDao.reassignResources.
 */
@PssPermissionRequired(PssPermission.USER_REASSIGN)
public class PssUserReassignResource extends PssSubResource {

    /** The request: from whom, to whom, and what happens to the shares of the first. */
    public static class UserResourceReassignAdto {
        public enum ShareOption {
            /** the shares go to the new user */
            MOVE,
            /** the shares are removed */
            DELETE,
            /** the shares stay with the old user */
            KEEP
        }

        public UserNameAdto from;
        public UserNameAdto to;
        public ShareOption shareOption;
    }

    /** How many rows of each kind were changed. */
    public static class UserResourceReassignResultAdto {
        public int videoSharesAffected;
        public int incidentSharesAffected;
        public int exportJobsAffected;
    }

    public PssUserReassignResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @POST
    public UserResourceReassignResultAdto reassign(UserResourceReassignAdto data) {
        if (data == null || data.from == null || data.to == null) {
            throw noData();
        }
        PssUserOrGroup from = sanitizeUserFromDto(data.from, true, "errorUserIsGroup");
        PssUserOrGroup to = sanitizeUserFromDto(data.to, false, "errorUserIsGroup");
        if (from.equals(to)) {
            throw badRequest("Cannot reassign a user's resources to the same user");
        }
        UserResourceReassignAdto.ShareOption option = data.shareOption != null ? data.shareOption : UserResourceReassignAdto.ShareOption.KEEP;
        UserResourceReassignResultAdto result;
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            result = ctxt.db.pssUsers.reassignResources(from, to, option);
            ctxt.commit();
        }
        getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.PSS_USER_UPDATE_USERNAME,
                from.getUsername(), "resources reassigned to " + to.getUsername() + " (shares " + option + ", video shares "
                        + result.videoSharesAffected + ", incident shares " + result.incidentSharesAffected + ", export jobs "
                        + result.exportJobsAffected + ")");
        return result;
    }
}
