/*
 * Owns one Jetty HttpClient for V1 mode, started in the constructor with the given TLS factory.
 * The token and command-central services are created lazily over that shared client, each bound to
 * a host from the helper. shutdown stops and releases the client before the superclass shutdown.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.service.CommandCentralService;
import com.albenex.pss.manager.logic.ccvault.service.CommandCentralServiceImpl;
import com.albenex.pss.manager.logic.ccvault.service.TokenService;
import com.albenex.pss.manager.logic.ccvault.service.TokenServiceImpl;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.ConfigurableScheduler;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class CCVaultV1ServiceManager extends CCVaultServiceManager {

    private final Log LOG = Log.makeLog();

    private final SslContextFactory tokenSslContextFactory;

    public CCVaultV1ServiceManager(SslContextFactory tokenSslContextFactory, CCVaultHelper helper) {
        super(helper);
        this.tokenSslContextFactory = tokenSslContextFactory;

        // Create HTTPClient
        try {
            // A failed start is logged and rethrown as IllegalStateException, so no manager is
            // returned without a running client.
            httpClient = initHttpClient();

        } catch (Exception e) {
            LOG.error(e, "Problem initialising http client.");
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void shutdown() {
        try {
            // Shutdown the httpClient
            httpClient.stop();
            httpClient.destroy();
            httpClient = null;

        } catch (Exception e) {
            LOG.error(e, "Problem stopping client.");
        }

        // If stop or destroy throws, the error is only logged and the superclass shutdown still
        // runs.
        super.shutdown();
    }

    @Override
    public TokenService tokenService() throws Exception {
        // Created on first call and reused; the token service talks to the id-management URL, the
        // command-central service to the vault host.
        if (tokenServiceInstance == null) {
            tokenServiceInstance = new TokenServiceImpl(new CCVaultHttpClient(httpClient, helper.getIdManagementUrl(), executor));
        }
        return tokenServiceInstance;
    }

    @Override
    public CommandCentralService commandCentralService() {

        if (commandCentralService == null) {
            commandCentralService = new CommandCentralServiceImpl(new CCVaultHttpClient(httpClient, helper.getVaultHost(), executor));
        }

        return commandCentralService;
    }

    public HttpClient initHttpClient() throws Exception {

        // Uses one selector thread, and runs client tasks and scheduled timeouts on the inherited
        // executor. The factory passed in must be a SslContextFactory.Client, or the cast below
        // throws.
        HttpClientTransport transport = new HttpClientTransportOverHTTP(1);
        HttpClient httpClient = new HttpClient(transport);
        httpClient.setSslContextFactory((SslContextFactory.Client) tokenSslContextFactory);
        httpClient.setExecutor(executor);
        httpClient.setScheduler(new ConfigurableScheduler(executor));

        // Idle timeout in milliseconds
        httpClient.setIdleTimeout(60000L);
        httpClient.start();
        return httpClient;
    }
}
