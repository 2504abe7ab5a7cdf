package com.albenex.pss.manager.logic.fips;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the FIPS proxy as a separate Java process in front of the web server: it is started with
 * the inbound routes the web server asks for, and stopped when FIPS is turned off or the server
 * quits.
 */
public class FIPSProxyLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    /** How the FIPS proxy stands in front of the web server. */
    public enum Mode {
        /** No proxy: the web server listens on its configured addresses itself. */
        DISABLED,
        /** The proxy takes the configured listen addresses and also carries outbound traffic. */
        INBOUND_AND_OUTBOUND
    }

    private final FIPSLogicDependencies dependencies;
    private Process process;

    public FIPSProxyLogic(Logic logic, PssServerListenerSet listeners, FIPSLogicDependencies dependencies) {
        super(logic, listeners);
        this.dependencies = dependencies;
    }

    public synchronized boolean isActive() {
        return process != null && process.isAlive();
    }

    /**
     * Starts the proxy with the given inbound routes (a running one is stopped first) and reports
     * whether it is running after the start timeout, was refused its listen ports, or exited.
     */
    public synchronized FIPSProcessState startServer(List<FIPSTrafficInboundConfig> inboundConfig) {
        stopFips();

        for (FIPSTrafficInboundConfig conf : inboundConfig) {
            if (!dependencies.getPortChecker().isFree(conf.listenHost, conf.listenPort)) {
                LOG.error("FIPS proxy listen address %s is in use", conf);
                return FIPSProcessState.LISTEN_PORT_IN_USE;
            }
        }

        InitSettings initSettings = getInitSettings();
        List<String> command = new ArrayList<>();
        command.add(dependencies.getJavaCommand());
        command.add("-Xmx" + initSettings.getFipsJavaMemoryWithUnit());
        // The tuning values go to the proxy as system properties under the names InitSettings reads them from.
        command.add(sysProp(InitSettings.PROP_FIPS_THREAD_POOL_SIZE, initSettings.getFipsThreadPoolSize()));
        command.add(sysProp(InitSettings.PROP_FIPS_WS_START_STOP_TIMEOUT_MS, initSettings.getFipsWebSocketStartStopTimeoutMs()));
        command.add(sysProp(InitSettings.PROP_FIPS_WS_IDLE_TIMEOUT_MS, initSettings.getFipsWebSocketIdleTimeoutMs()));
        command.add(sysProp(InitSettings.PROP_FIPS_HTTP_TIMEOUT_MS, initSettings.getFipsHttpTimeoutMs()));
        command.add(sysProp(InitSettings.PROP_FIPS_HTTP_IDLE_TIMEOUT_MS, initSettings.getFipsIdleHttpTimeoutMs()));
        command.add(sysProp(InitSettings.PROP_FIPS_HTTP_CONNECTOR_IDLE_TIMEOUT_MS, initSettings.getFipsHttpConnectorIdleTimeoutMs()));
        command.add(sysProp(InitSettings.PROP_FIPS_MAX_TEXT_MESSAGE_SIZE, initSettings.getFipsMaxTextMessageSize()));
        command.add(sysProp(InitSettings.PROP_FIPS_MAX_BINARY_MESSAGE_SIZE, initSettings.getFipsMaxBinaryMessageSize()));
        command.add(sysProp(InitSettings.PROP_FIPS_MAX_INBOUND_CONNECTIONS, initSettings.getFipsInboundMaxConnections()));
        command.add(sysProp(InitSettings.PROP_FIPS_MAX_OUTBOUND_CONNECTIONS, initSettings.getFipsOutboundMaxConnections()));
        command.add("-jar");
        command.add(new File(dependencies.getWorkingDirectory(), dependencies.getExecutable()).getPath());
        for (FIPSTrafficInboundConfig conf : inboundConfig) {
            command.add(conf.toArgument());
        }

        Process started = null;
        try {
            LOG.info("Starting FIPS proxy for %s", inboundConfig);
            started = dependencies.getProcessStarter().start(command, dependencies.getWorkingDirectory());
            // A proxy that cannot start exits within the start timeout; one still alive then is running.
            if (started.waitFor(initSettings.getFipsWebSocketStartStopTimeoutMs(), TimeUnit.MILLISECONDS)) {
                int exitCode = started.exitValue();
                LOG.warn("FIPS proxy exited with code %d", exitCode);
                return exitCode == 0 ? FIPSProcessState.EXITED_WITHOUT_ERROR : FIPSProcessState.EXITED_WITH_ERROR;
            }
            process = started;
            return FIPSProcessState.RUNNING;
        } catch (IOException e) {
            LOG.error(e, "Could not start FIPS proxy");
            return FIPSProcessState.EXITED_WITH_ERROR;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (started != null) {
                started.destroyForcibly();
            }
            LOG.error(e, "Interrupted starting FIPS proxy");
            return FIPSProcessState.EXITED_WITH_ERROR;
        }
    }

    private static String sysProp(String name, Object value) {
        return "-D" + name + "=" + value;
    }

    /**
     * Stops the proxy if it runs: asks it to end, and kills it if it is still alive after the
     * start/stop timeout.
     */
    public synchronized void stopFips() {
        Process p = process;
        process = null;
        if (p == null || !p.isAlive()) {
            return;
        }
        LOG.info("Stopping FIPS proxy");
        p.destroy();
        try {
            if (!p.waitFor(getInitSettings().getFipsWebSocketStartStopTimeoutMs(), TimeUnit.MILLISECONDS)) {
                LOG.warn("FIPS proxy did not stop, killing it");
                p.destroyForcibly();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            p.destroyForcibly();
        }
    }

    public void shutdown() {
        stopFips();
    }
}
