/*
 * Reads, saves and tests the SMTP email settings. GET builds a DTO with a read-only flag and the
 * sentinel "-(noChange)-". PUT validates, merges the DTO into the stored settings and re-reads
 * them. POST /test builds properties the same way from the current settings but sends a test
 * message instead of saving, and returns any failure inside a TestResponseAdto.
 * createEmailProperties holds the password rules shared by save and test.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.EmailPropertiesAdto;
import com.albenex.pss.manager.webserver.api.dto.TestResponseAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

@PssPermissionRequired(PssPermission.EMAIL_PROPERTIES_VIEW)
public class EmailPropertiesSettingsResource extends PssSubResource {

    private static final Log LOG = Log.makeLog();

    public EmailPropertiesSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public EmailPropertiesAdto getEmailProperties() {
        // Viewing only needs the class-level view permission; without edit permission the DTO is
        // marked read-only.
        boolean readOnly = !hasPermission(PssPermission.EMAIL_PROPERTIES_EDIT);
        return SettingsResource.withLocked(this, (s) -> new EmailPropertiesAdto(s, readOnly, "-(noChange)-"));
    }

    @PUT
    @PssPermissionRequired(PssPermission.EMAIL_PROPERTIES_EDIT)
    public EmailPropertiesAdto saveEmailProperties(EmailPropertiesAdto adto) {
        validate(adto, false);
        // Checked encryption failures cannot leave the lambda, so they are rethrown as a web
        // exception carrying a message key.
        SettingsResource.updateSettings(this, adto, (settings) -> {
            try {
                settings.setEmailProperties(createEmailProperties(adto, settings));
            } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
                throw new PssWebApplicationException("errorFailedToEncryptPassword");
            }
        });
        // Re-reads rather than echoing the input, so the response reflects what was stored and the
        // caller's current edit permission.
        return getEmailProperties();
    }

    private EmailProperties createEmailProperties(EmailPropertiesAdto adto, Settings settings)
            throws ScrambleKeyMissingException, EncryptionFailureException {
        EmailProperties emailProperties = EmailProperties.of(adto, settings.getEmailProperties());
        // The stored password is kept when either the DTO or the merged value holds the sentinel,
        // or when SMTP auth is off; for example smtpAuth false with a new password "x" still keeps
        // the old one. Only a non-empty new password with auth on is encrypted, and it is the
        // merged value that gets encrypted.
        if (StringUtil.areEqual(adto.emailPassword, "-(noChange)-") ||
                StringUtil.areEqual(emailProperties.emailPassword, "-(noChange)-") || !adto.smtpAuth) {
            emailProperties.emailPassword = settings.getEmailProperties().emailPassword;
        } else if (StringUtil.isEmpty(adto.emailPassword)) {
            // Empty password, clear it
            emailProperties.emailPassword = "";
        } else {
            // Encrypt password
            emailProperties.emailPassword = getLogic().certificateLogic().getEncryptor()
                    .encrypt(emailProperties.emailPassword);
        }
        return emailProperties;
    }

    @POST
    @Path("/test")
    @PssPermissionRequired(PssPermission.EMAIL_PROPERTIES_EDIT)
    public TestResponseAdto testEmailProperties(EmailPropertiesAdto adto) {
        // Uses the current settings as the base, so fields left as the sentinel fall back to
        // stored values; nothing is saved by a test.
        validate(adto, true);
        try {
            EmailProperties emailProperties = createEmailProperties(adto, getLogic().getSettings().get());
            getLogic().notificationLogic().testEmailProperties(emailProperties, adto.emailTo);
        } catch (ScrambleKeyMissingException e) {
            return new TestResponseAdto(
                    false,
                    getClientBundle().getString(UiBundle.Key.EmailPropertiesCryptoMissingError)
            );
        } catch (NullPointerException e) {
            // A NullPointerException is logged with its stack trace, and only a generic message
            // reaches the client.
            LOG.error(e, "NPE during email properties test");
            return new TestResponseAdto(false, "Internal error");
        } catch (Exception e) {
            // Failures from the test send are reported back to the caller.
            return new TestResponseAdto(false, e.getCause() != null? e.getCause().getMessage(): e.getMessage());
        }
        return new TestResponseAdto(true, "");
    }

    /**
     * Disabled email skips all checks. When enabled, sender, host and port are required, and a
     * recipient is required only for a test, so a save with an empty emailTo passes but a test
     * does not.
     */
    public void validate(EmailPropertiesAdto adto, boolean isTest) {
        if (!adto.enable) {
            return;
        }

        if (StringUtil.isEmpty(adto.emailFrom) || StringUtil.isEmpty(adto.smtpHost) ||
                adto.smtpPort == null || (isTest && StringUtil.isEmpty(adto.emailTo))) {
            throw new PssWebApplicationException("errorMissingEmailProperties");
        }
    }
}
