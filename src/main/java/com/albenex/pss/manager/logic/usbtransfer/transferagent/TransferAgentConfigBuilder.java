/*
 * Turns the stored settings into a new transfer agent configuration, or throws a
 * TransferAgentConfigGenerationException whose reason names the first check that failed. build
 * checks in a fixed order: USB transfer enabled, ECMS URL, server base URI, CSR template,
 * registration code. Only then does it add a random agent id, the agency id as tenant and the user
 * name. The machine name is left unset here; TransferAgentManagerImpl fills it in after build
 * returns.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentConfigGenerationException.TransferAgentConfigGenerationExceptionReason;
import com.albenex.pss.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Builds a new transfer agent configuration from the settings: the ECMS URL of the USB transfer
 * settings, the first public address serving the external API (else the first web one) as the
 * server's address, the CSR template, and a new agent id and registration code.
 */
public class TransferAgentConfigBuilder {
    private final SettingsController settings;
    /**
     * Supplies the subject attributes the agent's certificate request must carry; a null or empty
     * map stops build with NO_CSR_TEMPLATE.
     */
    private final Supplier<Map<String, String>> csrTemplateProvider;
    private final TransferAgentRegistrationCodeGenerator registrationCodeGenerator;

    public TransferAgentConfigBuilder(SettingsController settings, Supplier<Map<String, String>> csrTemplateProvider,
            TransferAgentRegistrationCodeGenerator registrationCodeGenerator) {
        this.settings = settings;
        this.csrTemplateProvider = csrTemplateProvider;
        this.registrationCodeGenerator = registrationCodeGenerator;
    }

    public TransferAgentConfiguration build(String username) throws TransferAgentConfigGenerationException {
        UsbTransferConfig usb = settings.getUsbTransferConfig();
        // A missing USB transfer configuration counts as disabled, so nothing else is checked or
        // generated.
        if (usb == null || !usb.enabled) {
            throw new TransferAgentConfigGenerationException(TransferAgentConfigGenerationExceptionReason.USB_TRANSFER_DISABLED);
        }
        TransferAgentConfiguration config = new TransferAgentConfiguration();
        // The ECMS URL is checked before the base URI, so when both are unset the reason is
        // NO_ECMS_URL.
        config.ecmsUrl = checkedUri(usb.ecmsUrl, TransferAgentConfigGenerationExceptionReason.NO_ECMS_URL,
            TransferAgentConfigGenerationExceptionReason.MALFORMED_ECMS_URL);
        // A null web server configuration, or one with no usable public address, gives null here
        // and so NO_BASE_URI.
        config.baseUri = checkedUri(getBaseUri(settings.get().getWebServerConfig()), TransferAgentConfigGenerationExceptionReason.NO_BASE_URI,
            TransferAgentConfigGenerationExceptionReason.MALFORMED_BASE_URI);
        config.csrTemplate = csrTemplateProvider.get();
        if (config.csrTemplate == null || config.csrTemplate.isEmpty()) {
            throw new TransferAgentConfigGenerationException(TransferAgentConfigGenerationExceptionReason.NO_CSR_TEMPLATE);
        }
        config.registrationCode = registrationCodeGenerator.generate();
        if (StringUtil.isEmpty(config.registrationCode)) {
            throw new TransferAgentConfigGenerationException(TransferAgentConfigGenerationExceptionReason.NO_REGISTRATION_CODE);
        }
        config.agentId = UUID.randomUUID();
        config.tenantId = settings.getAgencyId();
        config.createdBy = username;
        return config;
    }

    private static String checkedUri(String value, TransferAgentConfigGenerationExceptionReason missing,
            TransferAgentConfigGenerationExceptionReason malformed) throws TransferAgentConfigGenerationException {
        String v = StringUtil.trimToNull(value);
        if (v == null) {
            throw new TransferAgentConfigGenerationException(missing);
        }
        try {
            URI uri = new URI(v);
            if (uri.getScheme() == null || uri.getHost() == null
                    || !(uri.getScheme().equalsIgnoreCase("https") || uri.getScheme().equalsIgnoreCase("http"))) {
                throw new TransferAgentConfigGenerationException(malformed);
            }
        } catch (URISyntaxException e) {
            throw new TransferAgentConfigGenerationException(malformed);
        }
        return v;
    }

    /**
     * Returns the trimmed URL of the first address with a non-blank URL that serves EMAPI, else of
     * the first that serves WEB, else null. For example [WEB a, EMAPI b, EMAPI c] gives b, and
     * [WEB a, WEB d] gives a.
     */
    private static String getBaseUri(WebServerConfig webServerConfig) {
        if (webServerConfig == null) {
            return null;
        }
        String web = null;
        for (PublicAddressConfig address : webServerConfig.publicAddresses) {
            if (StringUtil.trimToNull(address.url) == null) {
                continue;
            }
            if (address.functions.contains(WebServerConfig.AddressFunction.EMAPI)) {
                return address.url.trim();
            }
            // Only the first WEB address is kept, but the loop goes on because a later address
            // serving EMAPI still wins.
            if (web == null && address.functions.contains(WebServerConfig.AddressFunction.WEB)) {
                web = address.url.trim();
            }
        }
        return web;
    }
}
