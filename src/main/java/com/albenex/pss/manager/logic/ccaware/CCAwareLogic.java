package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.ccaware.model.token.AccessType;
import com.albenex.pss.manager.logic.ccaware.model.token.ResourceType;
import com.albenex.pss.manager.logic.ccaware.model.token.SasTokenRequestAdto;
import com.albenex.pss.manager.logic.ccaware.servicebus.ServiceBusHandler;
import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Connects the server to the Aware service when it is enabled in the settings: gets the
 * instance's access token and SAS tokens, and keeps the Service Bus handler through which stream
 * commands for devices arrive and answers go back.
 */
public class CCAwareLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    private final CCAwareService service = new CCAwareServiceImpl();
    private ScheduledExecutorService executor;
    private CCInstance instance;
    private ServiceBusHandler serviceBusHandler;

    public CCAwareLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /** Connects to the configured Aware service; does nothing when it is not enabled. */
    public synchronized void initialise() {
        CCAwareConfig config = getSettings().getCcAwareConfig();
        if (!CCAwareConfig.isEnabled(config)) {
            return;
        }
        LOG.info("Initialising CCAwareLogic");
        try {
            executor = Executors.newScheduledThreadPool(2, new ThreadUtil.NamedThreadFactory(
                    new ThreadUtil.FixedThreadNamer("cc_aware", false), true, 0));
            String secret = StringUtil.isEmpty(config.clientSecret) ? config.clientSecret
                    : logic.certificateLogic().getEncryptor().decrypt(config.clientSecret);
            instance = new CCInstance(config, secret, new CCVaultHttpClient(HttpUtil.getHttpClient(), null, executor));
            serviceBusHandler = ServiceBusHandler.create(this, executor, instance);
        } catch (Throwable e) {
            LOG.error(e, "Could not connect to the Aware service");
        }
    }

    /**
     * Asks the service for a SAS token for the instance's resource, getting a new access token
     * first when the instance has none or it has expired.
     */
    public void getSasToken(CCInstance instance, ResourceType resourceType, AccessType accessType, ResultHandler<CCInstanceToken> result) {
        try {
            SasTokenRequestAdto request = new SasTokenRequestAdto(instance.getAgencyId(), instance.getCustomerId(), resourceType, accessType);
            OAuthAccessToken token = instance.getAccessToken();
            if (token != null && !token.hasExpired()) {
                service.getSasToken(instance, request, token, result);
                return;
            }
            service.getAccessToken(instance, tokenRes -> {
                if (tokenRes.failed()) {
                    LOG.warn("Failed to get Aware access token: %s", tokenRes.cause() != null ? tokenRes.cause().getMessage() : "");
                    result.handle(AsyncResult.failedResult(tokenRes.cause()));
                    return;
                }
                instance.setAccessToken(tokenRes.result());
                service.getSasToken(instance, request, tokenRes.result(), result);
            });
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Closes the Service Bus connection and stops the worker threads.
     *
     * @param force true to interrupt work in progress, false to let it finish
     */
    public synchronized void shutdown(boolean force) {
        if (serviceBusHandler != null) {
            try {
                serviceBusHandler.close();
            } catch (Throwable e) {
                LOG.error(e, "Error closing Aware service bus connection");
            }
            serviceBusHandler = null;
        }
        if (executor != null) {
            if (force) {
                executor.shutdownNow();
            } else {
                executor.shutdown();
            }
            executor = null;
        }
        instance = null;
    }
}
