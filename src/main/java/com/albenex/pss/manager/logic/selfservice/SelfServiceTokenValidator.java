/*
 * Resolves a self-service token to its temporary access URL, checks that it is still live, and
 * builds the response that starts either a password reset or a user registration.
 * validateAccessToken looks in the streaming logic first and then in the database, and it rejects
 * URLs that are missing, expired or defunct. It then dispatches on the URL type to one of two
 * private handlers. Each handler resolves the audit user, writes an audit entry and builds the
 * response with the current password rules. The context is committed only after a handler returns
 * normally.
 */
package com.albenex.pss.manager.logic.selfservice;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.util.FunctionUtil;
import com.albenex.pss.manager.webserver.api.dto.PasswordResetInitResponseAdto;

/**
 * Validates access tokens (tokenized URLs) for self-service password reset and registration flows.
 * Handles both password reset tokens and user registration tokens.
 */
public class SelfServiceTokenValidator {

    /**
     * Gives access to the shared logic (streaming, context, audit), profile lookup and password
     * rules.
     */
    private final SelfServiceLogic selfServiceLogic;

    public SelfServiceTokenValidator(SelfServiceLogic selfServiceLogic) {
        this.selfServiceLogic = selfServiceLogic;
    }

    /**
     * Result of token validation containing the response DTO, audit user, and flow type.
     */
    public static class TokenValidationResult {
        public final PasswordResetInitResponseAdto response;
        /**
         * Audit user for the recipient, loaded or created through the validation context.
         */
        public final AuditUser user;
        /**
         * True for CREATE_USER tokens and false for PASSWORD_RESET tokens.
         */
        public final boolean registrationFlow;

        public TokenValidationResult(PasswordResetInitResponseAdto response, AuditUser user, boolean registrationFlow) {
            this.response = response;
            this.user = user;
            this.registrationFlow = registrationFlow;
        }
    }

    /**
     * Validate access token and return response payload for password reset or registration flow.
     *
     * @param urlPath Access token or temporary URL path token
     * @param auditSession Audit session used for the audit log entry
     * @return Validation result with response, user, and flow type
     * @throws AccessUrlNotFoundException if token is not found
     * @throws AccessUrlExpiredException if token has expired
     */
    public TokenValidationResult validateAccessToken(String urlPath, AuditSession auditSession) {
        // Try to get URL from the streaming logic first
        TemporaryAccessUrl urlData = selfServiceLogic.getLogic().streamingLogic().getTemporaryAccessUrlForPath(urlPath);

        // The context is closed on every exit, including each exception below, and the streaming
        // lookup above runs before the context is opened.
        try (PssHibernateThreadContext ctxt = selfServiceLogic.getLogic().getContext()) {
            // If not found there, fall back to a database lookup
            if (urlData == null) {
                urlData = ctxt.db.temporaryAccessUrls.findByPath(urlPath);
            }

            // Only when both lookups miss does the token count as not found, which keeps it
            // distinct from an expired token.
            if (urlData == null) {
                throw new AccessUrlNotFoundException("No access URL found for token");
            }

            // Validate expiration and defunct status
            if (urlData.isExpired() || FunctionUtil.isTargetDefunct(urlData)) {
                // The expiry and defunct checks run before the type switch, so an expired URL of
                // any type, even an unsupported one, ends here.
                throw new AccessUrlExpiredException(urlData.getType());
            }

            switch (urlData.getType()) {
                case PASSWORD_RESET: {
                    TokenValidationResult result = validatePasswordResetToken(ctxt, urlData, auditSession);
                    // The commit is reached only if the handler returned without throwing.
                    ctxt.commit();
                    return result;
                }
                case CREATE_USER: {
                    TokenValidationResult result = validateRegistrationToken(ctxt, urlData, auditSession);
                    ctxt.commit();
                    return result;
                }
                default:
                    // Reached for any other URL type, even a live one, and no commit happens.
                    throw new IllegalArgumentException("Unsupported access URL type");
            }
        }
    }

    private TokenValidationResult validatePasswordResetToken(PssHibernateThreadContext ctxt, TemporaryAccessUrl urlData,
            AuditSession auditSession) {
        // A reset URL must name the account being reset, because that account's username goes into
        // the audit entry.
        if (urlData.getUser() == null) {
            throw new IllegalArgumentException("No user associated with password reset URL");
        }

        // The stored recipient user is preferred, and without one a user is found or created by
        // recipient email.
        AuditUser user = urlData.getRecipientUser();
        if (user == null) {
            user = ctxt.db.auditUsers.findOrCreateForEmail(urlData.getRecipientEmail());
        } else {
            // Reloads the stored recipient through this context's database handle instead of
            // returning the URL's own reference.
            user = ctxt.db.auditUsers.get(user);
        }

        selfServiceLogic.getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                AuditTemplateType.SELF_SERVICE_PASSWORD_RESET_ACCESS, urlData.getUser().getUsername());

        // The response identifies the reset by the URL id, not the path token, and pairs it with
        // the current password rules.
        PasswordResetInitResponseAdto response = new PasswordResetInitResponseAdto(urlData.getId(),
                selfServiceLogic.buildPasswordRules());

        return new TokenValidationResult(response, user, false);
    }

    private TokenValidationResult validateRegistrationToken(PssHibernateThreadContext ctxt, TemporaryAccessUrl urlData,
            AuditSession auditSession) {
        // A registration URL with no profile is reported as not found rather than expired.
        SelfServiceProfile profile = selfServiceLogic.getSelfServiceProfile(urlData);
        if (profile == null) {
            throw new AccessUrlNotFoundException("No self-service profile found for registration URL");
        }

        // Unlike the reset path, this path always finds or creates the user by recipient email,
        // and the audit entry records that email instead of a username.
        AuditUser user = ctxt.db.auditUsers.findOrCreateForEmail(urlData.getRecipientEmail());
        selfServiceLogic.getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                AuditTemplateType.SELF_SERVICE_PASSWORD_RESET_ACCESS_USER_REGISTRATION,
                urlData.getRecipientEmail());

        // Same payload as a reset, plus the profile id.
        PasswordResetInitResponseAdto response = new PasswordResetInitResponseAdto(urlData.getId(),
                selfServiceLogic.buildPasswordRules(), profile.getId());

        // The true flag marks the registration flow for the caller.
        return new TokenValidationResult(response, user, true);
    }
}
