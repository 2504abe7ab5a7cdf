/*
 * Handles self-service registration and password reset. Public request endpoints check
 * configuration on the request thread, then start the email-driven flow in the background.
 * validate-reset checks a token and grants the visit specific permissions on the access URL or the
 * self-service profile. passwordrules and password-update check those same permissions before
 * loading the URL, profile or user from the database, so the token must be validated in the same
 * visit first. Database reads use a read-only context, and lazy entities are initialized before
 * the context closes so the logic layer can use them afterwards.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.selfservice.AccessUrlExpiredException;
import com.albenex.pss.manager.logic.selfservice.AccessUrlNotFoundException;
import com.albenex.pss.manager.logic.selfservice.InvalidPasswordException;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.logic.selfservice.SelfServiceTokenValidator;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.AutoLoginUtil;
import com.albenex.pss.manager.webserver.api.dto.PasswordComplexityRulesAdto;
import com.albenex.pss.manager.webserver.api.dto.PasswordResetInitResponseAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Controller;

/**
 * Resource for handling self-service functionality.
 * Provides endpoints for user registration and password reset.
 */
@Controller
@Path("/selfservice")
public class SelfServicesResource extends PssRootResource {
    private static final Log LOG = Log.makeLog();

    public static class UserAddressAdto {
        public String emailAddress;
    }

    @POST
    @Path("/invite")
    public void invite(UserAddressAdto addressAdto) {
        // Unlike request-register, this endpoint carries no PUBLIC annotation, runs synchronously
        // and passes false as the second argument.
        String emailAddress = validateAddress(addressAdto);
        getLogic().selfServiceLogic().requestRegistration(emailAddress, false);
    }

    public static class TermsAdto {
        public String terms;
    }

    @GET
    @Path("/terms")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    public TermsAdto getTerms() {
        // If self-service settings are missing or the terms are empty, the client gets a TermsAdto
        // whose terms field is null, not an error.
        TermsAdto terms = new TermsAdto();
        SelfServiceSettings settings = getLogic().getSettings().getSelfServiceSettings();
        if (settings == null) {
            return terms;
        }
        if (StringUtil.isNotEmpty(settings.registrationTerms)) {
            terms.terms = settings.registrationTerms;
        }
        return terms;
    }

    /**
     * The address is lowercased and then trimmed. The second check catches an address that is
     * empty only after trimming.
     */
    String validateAddress(UserAddressAdto addressAdto) {
        if (addressAdto == null || StringUtil.isEmpty(addressAdto.emailAddress))
            throw badRequest("invalid user details");
        String emailAddress = StringUtil.trimToNull(addressAdto.emailAddress.toLowerCase());
        if (StringUtil.isEmpty(emailAddress)) {
            throw badRequest("invalid email address");
        }
        return emailAddress;
    }

    @POST
    @Path("request-register")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    public void requestRegisterAccount(UserAddressAdto addressAdto) {
        // These checks run synchronously, so a missing body, a missing email service or missing
        // self-service configuration fails the request itself.
        if (addressAdto == null || StringUtil.isEmpty(addressAdto.emailAddress))
            throw badRequest("missing address data");
        if (getLogic().notificationLogic().getEmailService() == null) {
            throw new IllegalStateException("Email service not available for registration : " + addressAdto.emailAddress);
        }
        if (getLogic().getSettings().getSelfServiceSettings() == null)
            throw new IllegalStateException("Self service not configured");
        // The logic object is fetched on the request thread and captured by the background task.
        SelfServiceLogic selfServiceLogic = getLogic().selfServiceLogic();
        // runAsync uses the common fork-join pool, so the response does not wait for the
        // registration. The returned future is dropped, so any failure in the task never reaches
        // the caller.
        CompletableFuture.runAsync(() -> selfServiceLogic.requestRegistration(addressAdto.emailAddress, true));
    }

    @POST
    @Path("request-reset")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    public void requestPasswordReset(UserAddressAdto addressAdto) {
        if (addressAdto == null || StringUtil.isEmpty(addressAdto.emailAddress))
            throw badRequest("missing address data");
        if (getLogic().notificationLogic().getEmailService() == null)
            throw new IllegalStateException("Email service not available for password reset : " + addressAdto.emailAddress);
        if (getLogic().getSettings().getSelfServiceSettings() == null)
            throw new IllegalStateException("Self service not configured");
        SelfServiceLogic selfServiceLogic = getLogic().selfServiceLogic();
        // As with registration, the reset runs on the common pool and its outcome is not reported
        // to the client.
        CompletableFuture.runAsync(() -> selfServiceLogic.requestPasswordReset(addressAdto.emailAddress));
    }

    @GET
    @Path("validate-reset/{token}")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    public PasswordResetInitResponseAdto validateResetToken(@PathParam("token") String token) {
        // An empty token or one longer than 32 characters gets the same 404 as an unknown token,
        // without a lookup.
        if (StringUtil.isEmpty(token) || token.length() > 32) throw notFound();
        SelfServiceTokenValidator.TokenValidationResult result;
        try {
            // An unknown URL maps to 404. An expired one maps to 410 with a registration or
            // password-reset message key chosen by the URL type, and an IllegalArgumentException
            // maps to 400.
            result = new SelfServiceTokenValidator(getLogic().selfServiceLogic()).validateAccessToken(token, getAuditSession());
        } catch (AccessUrlNotFoundException e) {
            throw notFound();
        } catch (AccessUrlExpiredException e) {
            throw new PssWebApplicationException(Response.Status.GONE,
                    e.getType() == TemporaryAccessUrl.AccessUrlType.CREATE_USER ? "errorRegistrationLinkExpired" : "errorPasswordResetLinkExpired");
        } catch (IllegalArgumentException e) {
            throw badRequest(e.getMessage());
        }

        return grantPermission(result);
    }

    /**
     * Sets up the visit for public access as the token's user. A registration token grants
     * CREATE_USER on its profile, any other token grants PASSWORD_RESET on its URL, and both get
     * VIEW on the URL. passwordrules and password-update later check exactly these grants.
     */
    private PasswordResetInitResponseAdto grantPermission(SelfServiceTokenValidator.TokenValidationResult result) {
        PssVisit visit = AutoLoginUtil.setupVisitForPublicAccess(getHttpRequest(), result.user);
        if (result.registrationFlow) {
            visit.grantSpecificPermission(new SpecificActionPermission(SpecificActionPermission.ObjectType.SELF_SERVICE_PROFILE,
                    result.response.profileId, SpecificActionPermission.ActionType.CREATE_USER));
        } else {
            visit.grantSpecificPermission(new SpecificActionPermission(SpecificActionPermission.ObjectType.ACCESS_URL,
                    result.response.urlId, SpecificActionPermission.ActionType.PASSWORD_RESET));
        }
        visit.grantSpecificPermission(new SpecificActionPermission(SpecificActionPermission.ObjectType.ACCESS_URL,
                result.response.urlId, SpecificActionPermission.ActionType.VIEW));
        return result.response;
    }

    @GET
    @Path("passwordrules")
    @PssPermissionRequired(anon = true)
    public PasswordComplexityRulesAdto getPasswordComplexityRules(@QueryParam("urlId") long urlId, @QueryParam("profileId") long profileId) {
        // The subject is chosen by which grant the visit holds, and PASSWORD_RESET on urlId is
        // checked first. A missing profileId query parameter arrives as 0, which the profile
        // branch treats as absent.
        PssVisit visit = getVisit();
        PssUserOrGroup ug;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            if (visit.hasSpecificPermission(SpecificActionPermission.ObjectType.ACCESS_URL, urlId, SpecificActionPermission.ActionType.PASSWORD_RESET)) {
                TemporaryAccessUrl temporaryAccessUrl = ctxt.db.temporaryAccessUrls.getById(urlId);
                if (temporaryAccessUrl == null || temporaryAccessUrl.getUser() == null) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                ug = temporaryAccessUrl.getUser();
            } else if (profileId != 0 && visit.hasSpecificPermission(SpecificActionPermission.ObjectType.SELF_SERVICE_PROFILE, profileId, SpecificActionPermission.ActionType.CREATE_USER)) {
                SelfServiceProfile selfServiceProfile = ctxt.db.selfServiceProfiles.getById(profileId);
                if (selfServiceProfile == null) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                // On the registration path, the rules come from the profile's group.
                ug = selfServiceProfile.getGroup();
            } else {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            // A profile with no group is refused with 403.
            if (ug == null) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            PssSubject subject = getLogic().userAndGroupLogic().getSubject(ug);
            return new PasswordComplexityRulesAdto(getLogic().passwordComplexityLogic().getPasswordComplexityRules(getClientBundle(), subject));
        }
    }

    public static class PasswordUpdateAdto {
        public long urlId;
        public long profileId;
        public String password;
    }

    @POST
    @Path("password-update")
    @PssPermissionRequired(anon = true)
    public void passwordUpdate(PasswordUpdateAdto adto) {
        // A missing body is rejected before any permission check.
        if (adto == null) {
            throw noData();
        }
        PssVisit visit = getVisit();
        // The VIEW grant from grantPermission is required for both flows before the specific grant
        // is checked.
        if (!visit.hasSpecificPermission(SpecificActionPermission.ObjectType.ACCESS_URL, adto.urlId, SpecificActionPermission.ActionType.VIEW)) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // Reset takes precedence, so if the visit holds PASSWORD_RESET on urlId, the password is
        // reset even when profileId is also set.
        if (visit.hasSpecificPermission(SpecificActionPermission.ObjectType.ACCESS_URL, adto.urlId, SpecificActionPermission.ActionType.PASSWORD_RESET)) {
            resetPassword(adto);
        } else if (adto.profileId != 0 && visit.hasSpecificPermission(SpecificActionPermission.ObjectType.SELF_SERVICE_PROFILE, adto.profileId, SpecificActionPermission.ActionType.CREATE_USER)) {
            registerAccount(adto);
        } else {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    /**
     * Re-reads the URL and profile and requires the URL to be of type CREATE_USER, refusing with
     * 403 otherwise. Creation runs after the read-only context is closed. An
     * InvalidPasswordException becomes a passwordChangeInvalid error with its message, and an
     * IllegalStateException becomes 403.
     */
    void registerAccount(PasswordUpdateAdto adto) {
        TemporaryAccessUrl temporaryAccessUrl;
        PssUserOrGroup group;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            temporaryAccessUrl = ctxt.db.temporaryAccessUrls.getById(adto.urlId);
            if (temporaryAccessUrl == null || temporaryAccessUrl.getType() != TemporaryAccessUrl.AccessUrlType.CREATE_USER) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            SelfServiceProfile selfServiceProfile = ctxt.db.selfServiceProfiles.getById(adto.profileId);
            if (selfServiceProfile == null) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            group = selfServiceProfile.getGroup();
            // The group is initialized inside the context so it can still be used after
            // try-with-resources closes it.
            Hibernate.initialize(group);
        }
        try {
            getLogic().selfServiceLogic().verifyAndCreateUser(temporaryAccessUrl, group, adto.password, getAuditSession(), getClientBundle());
        } catch (InvalidPasswordException e) {
            throw new PssWebApplicationException("passwordChangeInvalid", e.getMessage());
        } catch (IllegalStateException e) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    /**
     * Requires a PASSWORD_RESET URL that has a user, refusing with 403 otherwise, then resets that
     * user's password outside the read-only context with the same exception mapping as
     * registerAccount.
     */
    void resetPassword(PasswordUpdateAdto adto) {
        TemporaryAccessUrl temporaryAccessUrl;
        PssUserOrGroup user;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            temporaryAccessUrl = ctxt.db.temporaryAccessUrls.getById(adto.urlId);
            if (temporaryAccessUrl == null || temporaryAccessUrl.getUser() == null || temporaryAccessUrl.getType() != TemporaryAccessUrl.AccessUrlType.PASSWORD_RESET) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            user = temporaryAccessUrl.getUser();
            // The user is initialized before the context closes, for the same reason as the group
            // in registerAccount.
            Hibernate.initialize(user);
        }
        try {
            getLogic().selfServiceLogic().userPasswordReset(temporaryAccessUrl, user, adto.password, getAuditSession(), getClientBundle());
        } catch (InvalidPasswordException e) {
            throw new PssWebApplicationException("passwordChangeInvalid", e.getMessage());
        } catch (IllegalStateException e) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }
}
