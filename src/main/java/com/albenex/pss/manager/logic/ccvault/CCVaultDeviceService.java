package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.service.DeviceConfigurationService;
import com.albenex.pss.manager.logic.ccvault.service.DeviceConfigurationServiceImpl;
import com.albenex.pss.util.Log;

import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The services a device uses before it is registered with the vault: fetching its configuration
 * from the URL of the pairing QR code and having its certificate requests signed. They use a
 * plain HTTPS client (no client certificate yet), created on first use and stopped by shutdown.
 */
public class CCVaultDeviceService {
    private static final Log LOG = Log.makeLog();

    private HttpClient httpClient;

    public CCVaultDeviceService() {
    }

    /** The device configuration service, whose callbacks and retries run on the executor. */
    public synchronized DeviceConfigurationService getDeviceConfigurationService(ScheduledExecutorService executor) {
        try {
            if (httpClient == null) {
                HttpClient client = new HttpClient();
                client.setSslContextFactory(new SslContextFactory.Client());
                client.setIdleTimeout(60000L);
                client.start();
                httpClient = client;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the vault device client", e);
        }
        // The URLs used are absolute (from the QR code and the device configuration), so no host.
        return new DeviceConfigurationServiceImpl(new CCVaultHttpClient(httpClient, null, executor));
    }

    public synchronized void shutdown() {
        if (httpClient != null) {
            try {
                httpClient.stop();
            } catch (Exception e) {
                LOG.error(e, "Problem stopping the vault device client");
            }
            httpClient = null;
        }
    }
}
