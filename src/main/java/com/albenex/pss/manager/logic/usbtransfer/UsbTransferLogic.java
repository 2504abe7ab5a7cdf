/*
 * Keeps an ECMS HTTP client in step with the USB-transfer settings: the client exists while the
 * setting is enabled, and it is stopped and dropped when the setting is disabled or shutdown()
 * runs. Objects are built through create(), which evaluates the settings once in the constructor
 * and then registers for configuration changes. Settings are evaluated again only when a change
 * reports usbTransferUpdated. Client replacement and getPublicKey share configLock, so a
 * configuration change cannot tear the client down during a key request.
 */
package com.albenex.pss.manager.logic.usbtransfer;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.vmaclient.VmAppClientCertificateRepositoryImpl;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettings;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettingsBuilder;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettingsBuilderFactory;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsConfigGenerationException;
import com.albenex.pss.manager.logic.usbtransfer.http.EcmsClientException;
import com.albenex.pss.manager.logic.usbtransfer.http.EncryptedContentManagementServiceClient;
import com.albenex.pss.manager.logic.usbtransfer.http.api.EcmPublicKeyAdto;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.util.Log;

public class UsbTransferLogic extends BaseLogic implements PssServerListener.ConfigChangeListener {

    private static final Log LOG = Log.makeLog();

    /**
     * Guards enabled and ecmsClient while they are being replaced.
     */
    private final Object configLock = new Object();
    private boolean enabled;
    private EncryptedContentManagementServiceClient ecmsClient;
    /** The builder given at creation, used instead of resolving a new one when set. */
    private EcmsAppSettingsBuilder ecmsAppSettingsBuilder;

    /**
     * Private so every instance is registered as a configuration listener through create().
     */
    private UsbTransferLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        evaluateConfiguration();
    }

    public static UsbTransferLogic create(Logic logic, PssServerListenerSet listeners) {
        var usbTransferLogic = new UsbTransferLogic(logic, listeners);
        listeners.addServerListener(usbTransferLogic);
        return usbTransferLogic;
    }

    public static UsbTransferLogic create(Logic logic, EcmsAppSettingsBuilder ecmsAppSettingsBuilder, PssServerListenerSet listeners) {
        var usbTransferLogic = create(logic, listeners);
        usbTransferLogic.ecmsAppSettingsBuilder = ecmsAppSettingsBuilder;
        return usbTransferLogic;
    }

    public void shutdown() {
        synchronized (configLock) {
            teardownEcmsClient();
        }
    }

    private void evaluateConfiguration() {
        var config = logic.getSettings().getUsbTransferConfig();

        synchronized (configLock) {
            if (config != null && config.enabled) {
                enabled = true;
                // enabled stays true even if client creation fails; ecmsClient is then null and
                // getPublicKey returns null.
                createClient();
            } else {
                enabled = false;
                teardownEcmsClient();
            }
        }
    }

    private void createClient() {
        // Re-enabling or repeating a change stops the old client before a new one replaces it.
        if (ecmsClient != null) {
            teardownEcmsClient();
        }

        try {
            // The repository gets the read-only context when asked with true, otherwise the
            // writable context.
            var clientCertificateRepository = new VmAppClientCertificateRepositoryImpl(ro -> ro ? logic.getReadOnlyContext() : logic.getContext());
            ecmsClient = new EncryptedContentManagementServiceClient(logic, clientCertificateRepository);
        } catch (Exception e) {
            LOG.error(e, "Failed to create new HTTP client, ECMS integration will not work");
        }
    }

    private void teardownEcmsClient() {
        if (ecmsClient != null) {
            try {
                ecmsClient.stop();
            } catch (Exception e) {
                LOG.error(e, "Failed to stop HTTP client");
            }
            // Cleared even when stop() throws, so a failed stop never leaves the old client in
            // use.
            ecmsClient = null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns null when disabled or when client creation failed; the remote call runs under
     * configLock, so configuration changes wait for it to finish.
     */
    public EcmPublicKeyAdto getPublicKey() throws EcmsClientException {
        synchronized (configLock) {
            if (ecmsClient != null) {
                return ecmsClient.getPublicKey();
            }
            return null;
        }
    }

    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        if (changes.usbTransferUpdated) {
            evaluateConfiguration();
        }
    }

    /**
     * Does not consult enabled or ecmsClient. The builder factory is resolved from the dependency
     * resolver and a new builder is created on every call, then fed the current web-server and
     * USB-transfer settings.
     */
    public EcmsAppSettings getEcmsAppSettings() throws EcmsConfigGenerationException {

        EcmsAppSettingsBuilder ecmsAppSettingsBuilder = this.ecmsAppSettingsBuilder != null ? this.ecmsAppSettingsBuilder : logic.dependencyResolver()
            .getInstanceOf(EcmsAppSettingsBuilderFactory.class)
            .create();

        WebServerConfig webServerConfig = logic.getSettings().get().getWebServerConfig();
        UsbTransferConfig usbTransferConfig = logic.getSettings().getUsbTransferConfig();

        return ecmsAppSettingsBuilder.build(webServerConfig, usbTransferConfig);
    }
}
