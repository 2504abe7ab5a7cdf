/*
 * Copies the image analysis settings out of the system Settings for the API. This adds to the
 * fields that BaseSettingsAdto takes from the same object.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ImageAnalysisSettings;
import com.albenex.pss.manager.model.Settings;

public class ImageAnalysisSettingsAdto extends BaseSettingsAdto {

    public boolean enabled;

    public String host;

    public String username;

    public String password;

    public ImageAnalysisSettingsAdto() {
    }

    public ImageAnalysisSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);

        ImageAnalysisSettings imageAnalysisSettingsTmp = settings.getImageAnalysisSettings();

        enabled = imageAnalysisSettingsTmp.enabled;
        host = imageAnalysisSettingsTmp.host;
        username = imageAnalysisSettingsTmp.username;
        // The stored password is not sent out; this fixed placeholder goes in its place.
        password = "-(noChange)-";
    }
}
