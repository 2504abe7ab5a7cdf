/*
 * Checks that USB transfer is enabled and that an external API address exists, then fills the
 * settings from the USB transfer config, the init settings and the certificate provider. Both
 * checks run before any certificate or password is produced, so a failed build creates no client
 * certificate.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.util.StringUtil;

/**
 * Builds the ECMS settings file from the web server and USB transfer settings. Each build issues a
 * new client certificate (stored by the certificate provider) protected by a new password.
 */
public class EcmsAppSettingsBuilder {

    private final InitSettings initSettings;
    private final EcmsCertificateProvider certificateProvider;
    private final EcmsConfigGenerator configGenerator;

    public EcmsAppSettingsBuilder(InitSettings initSettings, EcmsCertificateProvider certificateProvider, EcmsConfigGenerator configGenerator) {
        this.initSettings = initSettings;
        this.certificateProvider = certificateProvider;
        this.configGenerator = configGenerator;
    }

    public EcmsAppSettings build(WebServerConfig webServerConfig, UsbTransferConfig usbTransferConfig) throws EcmsConfigGenerationException {
        // A null USB transfer config counts as disabled.
        if (usbTransferConfig == null || !usbTransferConfig.enabled) {
            throw new EcmsConfigGenerationException(EcmsConfigGenerationException.EcmsConfigGenerationExceptionReason.USB_TRANSFER_DISABLED);
        }
        String emapiUrl = getEmapiUrl(webServerConfig);
        // Null here covers both a missing web server config and no usable EMAPI address.
        if (emapiUrl == null) {
            throw new EcmsConfigGenerationException(EcmsConfigGenerationException.EcmsConfigGenerationExceptionReason.NO_EMAPI_URL);
        }

        EcmsAppSettings settings = new EcmsAppSettings();
        settings.emapiUrl = emapiUrl;
        settings.ecmsUrl = usbTransferConfig.ecmsUrl;
        settings.ecmsInternalUrl = usbTransferConfig.ecmsInternalUrl;
        settings.ecmsConnectionString = usbTransferConfig.ecmsConnectionString;
        settings.digestAuthRealm = initSettings.getEcmsDigestAuthRealm();
        settings.rootCertificate = certificateProvider.getBase64EncodedRootCertificate();
        // The password is made first because the client keystore is built with it. The same value
        // goes into the settings so the client can open that keystore.
        String password = configGenerator.generateKeystorePassword();
        settings.clientCertificate = certificateProvider.getBase64EncodedClientCertificate(password);
        settings.clientCertificatePassword = password;
        return settings;
    }

    /** The first public address serving the external API, or null when there is none. */
    private static String getEmapiUrl(WebServerConfig webServerConfig) {
        if (webServerConfig == null) {
            return null;
        }
        // Addresses are tried in list order, so the first EMAPI address with a non-blank URL wins
        // even if later ones also qualify.
        for (PublicAddressConfig address : webServerConfig.publicAddresses) {
            // Blank or whitespace-only URLs are skipped; a URL such as " host:8443 " is returned
            // trimmed as "host:8443".
            if (address.functions.contains(WebServerConfig.AddressFunction.EMAPI) && StringUtil.trimToNull(address.url) != null) {
                return address.url.trim();
            }
        }
        return null;
    }
}
