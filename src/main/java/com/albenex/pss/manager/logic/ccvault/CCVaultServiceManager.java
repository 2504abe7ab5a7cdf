package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.service.AuditService;
import com.albenex.pss.manager.logic.ccvault.service.CommandCentralService;
import com.albenex.pss.manager.logic.ccvault.service.TokenService;
import com.albenex.pss.util.ThreadUtil;

import org.eclipse.jetty.client.HttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Supplies the cloud vault services (token, Command Central, audit) of one mode, each built
 * lazily over the HTTP client the subclass sets and a scheduled executor owned here, which runs
 * the clients' callbacks and retries.
 */
public abstract class CCVaultServiceManager {
    private static final int EXECUTOR_THREADS = 2;

    protected final CCVaultHelper helper;
    protected final ScheduledExecutorService executor;
    /** Set by the subclass constructor; a subclass that builds its own client also stops it. */
    protected HttpClient httpClient;

    protected TokenService tokenServiceInstance;
    protected CommandCentralService commandCentralService;
    protected AuditService auditService;

    protected CCVaultServiceManager(CCVaultHelper helper) {
        this.helper = helper;
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("ccvault-service", true);
        this.executor = Executors.newScheduledThreadPool(EXECUTOR_THREADS, new ThreadUtil.NamedThreadFactory(threadNamer, true, 0));
    }

    public abstract TokenService tokenService() throws Exception;

    public abstract CommandCentralService commandCentralService();

    /** The Command Central service for an API version; one service serves every version by default. */
    public CommandCentralService commandCentralService(int version) {
        return commandCentralService();
    }

    /** The audit service, where the mode has one; null by default. */
    public AuditService auditService() {
        return auditService;
    }

    /** Stops the executor; the services built on it are dropped. */
    public void shutdown() {
        executor.shutdownNow();
        tokenServiceInstance = null;
        commandCentralService = null;
        auditService = null;
    }
}
