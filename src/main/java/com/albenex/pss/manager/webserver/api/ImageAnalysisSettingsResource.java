/*
 * Reads, updates and tests the image analysis connection settings: enabled flag, host, username
 * and password. Reads and writes go through SettingsResource helpers. An update is validated
 * first, has any changed password encrypted by the certificate logic's KeyEncryptor, and is then
 * stored. The test endpoint uses the same validation but reports a failure inside its response
 * instead of throwing.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.dto.ImageAnalysisSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.TestResponseAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.albenex.pss.manager.auth.PssPermission.IMAGE_ANALYSIS_SETTINGS_EDIT;
import static com.albenex.pss.manager.auth.PssPermission.IMAGE_ANALYSIS_SETTINGS_VIEW;

@Controller
@PssPermissionRequired(IMAGE_ANALYSIS_SETTINGS_VIEW)
public class ImageAnalysisSettingsResource extends PssSubResource {

    @Autowired
    protected ImageAnalysisSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public ImageAnalysisSettingsAdto getImageAnalysisSettings() {
        // Users without edit permission receive the settings flagged read-only.
        boolean readOnly = !hasPermission(IMAGE_ANALYSIS_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new ImageAnalysisSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(IMAGE_ANALYSIS_SETTINGS_EDIT)
    public ImageAnalysisSettingsAdto updateImageAnalysisSettings(ImageAnalysisSettingsAdto adto) {
        validateImageAnalysisSettings(adto);
        // The password is encrypted only when isPasswordUpdated says it changed; otherwise it is
        // passed to the settings update as received.
        if (PssResource.isPasswordUpdated(adto.password)) {
            final Logic logic = getLogic();
            final KeyEncryptor encryptor = logic.certificateLogic().getEncryptor();
            try {
                // The ciphertext replaces the field in place, so the update lambda below reads the
                // encrypted value.
                adto.password = encryptor.encrypt(adto.password);
            } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
                throw new PssWebApplicationException("errorImageAnalysisPasswordEncrypt");
            }
        }
        SettingsResource.updateSettings(this, adto,
                settings -> settings.updateImageAnalysisSettings(adto.enabled, adto.host, adto.username, adto.password));
        // Returns a fresh read so the client sees what was actually stored.
        return getImageAnalysisSettings();
    }

    @POST
    @Path("/config-test")
    @PssPermissionRequired(IMAGE_ANALYSIS_SETTINGS_EDIT)
    public TestResponseAdto testImageAnalysisConfiguration(ImageAnalysisSettingsAdto adto) {
        try {
            validateImageAnalysisSettings(adto);
        } catch (WebApplicationException e) {
            return new TestResponseAdto(false, e.getMessage());
        }
        if (!adto.enabled) {
            // A disabled configuration counts as a passing test without contacting any host.
            return new TestResponseAdto(true, "");
        }
        return getLogic().imageAnalysisLogic().testNewConfiguration(adto);
    }

    /**
     * Verify the image analysis settings are okay and throw a WebApplicationException with a suitable localised
     * error if not
     */
    void validateImageAnalysisSettings(ImageAnalysisSettingsAdto adto) {
        if (adto == null) {
            throw noData();
        }
        // Host and username are required only when enabled, so disabled settings may leave them
        // empty.
        if (adto.enabled) {
            if (StringUtil.isEmpty(adto.host)) {
                throw new PssWebApplicationException("errorImageAnalysisHostRequired");
            }
            if (StringUtil.isEmpty(adto.username)) {
                throw new PssWebApplicationException("errorImageAnalysisUsernameRequired");
            }
        }
    }
}
