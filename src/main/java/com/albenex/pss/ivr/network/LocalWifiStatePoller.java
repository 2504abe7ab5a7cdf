/*
 * Runs netsh as a long-lived child process on Windows and sends it a WiFi query on each update
 * call. Output lines fill a NetshWifiDetails until a line starting netsh>Ok. ends the report. The
 * result then goes to the owning LocalNetworkStatePoller and to the server listeners, and the
 * poller's scan is completed. A shared mutex guards starting, restarting and shutting down the
 * process.
 */
package com.albenex.pss.ivr.network;

import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Polls the WiFi interface using netsh.
 */
public class LocalWifiStatePoller {

    private static final Log LOG = Log.makeLog();

    private static final String PROCESS_NAME = "netsh";
    private static final byte[] PROCESS_COMMAND =
            ("wlan show interface\n").getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PROCESS_COMMAND_COMPLETE =
            ("alias completed yes\n").getBytes(StandardCharsets.US_ASCII);

    private final Object mutex = new Object();

    private ProcessUtils.BackgroundProcess process;
    private OutputStream out;
    private boolean stopping = false;
    private PssServerListenerSet listeners;
    private LocalNetworkStatePoller networkPoller;

    private NetshWifiDetails wifiInfo = new NetshWifiDetails();

    public LocalWifiStatePoller(LocalNetworkStatePoller networkPoller, PssServerListenerSet listeners) {
        this.networkPoller = networkPoller;
        this.listeners = listeners;

        // Off Windows no process starts and out stays null, so update writes nothing.
        if (OsUtil.isWindows()) {
            startWifiPolling();
        } else {
            LOG.warn("WiFi polling unsupported on Linux");
        }
    }

    private void startWifiPolling() {
        LOG.info("Starting WiFi polling");
        synchronized (mutex) {
            try {
                // The null check stops a second netsh from starting while one runs;
                // processStopped, given to waitForAsync here, clears process so a later restart
                // can pass it.
                if (process == null) {
                    process = WifiStatePollerProcess.launch(PROCESS_NAME, this::parseOutput);
                    out = process.getOutputStream();
                    ProcessUtils.waitForAsync(process, PROCESS_NAME, this::processStopped);
                }
            } catch (Throwable error) {
                LOG.error(error, "failed to start %s", PROCESS_NAME);
            }
        }
    }

    /**
     * Send request for Wifi information to the Netsh listener
     */
    public void update() {
        // Nothing is sent while no process is running, e.g. between a crash and the restart.
        if (out != null) {
            try {
                out.write(PROCESS_COMMAND);
                out.write(PROCESS_COMMAND_COMPLETE);
                out.flush();
            } catch (IOException e) {
                LOG.error(e, "Could not poll network interfaces");
            }
        }
    }

    private void parseOutput(final String line) {
        if (!stopping) {
            final String s = line.trim();
            // Fields build up across the lines of one report; e.g. "Physical address :
            // a5:b4:c0:78:55:ab" splits at the first colon only, giving "a5:b4:c0:78:55:ab", which
            // must equal the lowercase colon form LocalNetworkStatePoller builds for
            // updateWifiInterface to match.
            if (s.startsWith("Physical address")) {
                final String[] bits = s.split(":", 2);
                wifiInfo.mac = bits[1].trim();
            } else if (s.startsWith("State")) {
                final String[] bits = s.split(":");
                final String value = bits[1].trim();
                wifiInfo.connected = value.equals("connected");
            } else if (s.startsWith("SSID")) {
                final String[] bits = s.split(":", 2);
                wifiInfo.ssid = bits[1].trim();
            } else if (s.startsWith("Signal")) {
                final String[] bits = s.split(":");
                // e.g. "Signal : 85%" becomes 85.
                final String strength = bits[1].trim().replace("%", "");
                wifiInfo.strength = Integer.parseInt(strength);

            } else if (s.startsWith("netsh>Ok.")) {
                // SSIDs are written into the scan list before wifiScanComplete collects network
                // names from it.
                processCompleteNetsh();
                networkPoller.wifiScanComplete();

            }
        }
    }

    private void processCompleteNetsh() {
        // An SSID is passed on only while connected. connected defaults to false, so a report with
        // no State line counts as disconnected.
        if (wifiInfo.mac != null) {
            networkPoller.updateWifiInterface(wifiInfo.mac, wifiInfo.connected ? wifiInfo.ssid : null);
        }
        if (!wifiInfo.connected) {
            listeners.fireIvrWifiChanged(null, null);
        } else if (wifiInfo.ssid != null && wifiInfo.strength != null) {
            listeners.fireIvrWifiChanged(wifiInfo.ssid, wifiInfo.strength);
        }
        // A fresh record keeps values from one report out of the next.
        wifiInfo = new NetshWifiDetails();
    }

    private void processStopped() {
        synchronized (mutex) {
            process = null;
            out = null;
            if (!stopping) {
                LOG.info("WiFi poller closed unexpectedly, restarting netsh in seconds");
                try {
                    // wait releases the mutex, so shutdown can take it during the pause and set
                    // stopping, which the second check then sees; an interrupt ends the pause with
                    // no restart.
                    mutex.wait(5000);
                    if (!stopping) {
                        startWifiPolling();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void shutdown() {
        LOG.info("Shutting down WiFi poller");
        synchronized (mutex) {
            // Set first so parseOutput drops further lines and processStopped does not relaunch.
            stopping = true;
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                LOG.error(e, "Failed to close output stream");
            } finally {
                // In finally so the process is killed even when closing its input fails.
                if (process != null) {
                    process.destroyForcibly();
                }
            }
        }
    }

    private static class NetshWifiDetails {
        String mac;
        String ssid;
        boolean connected;
        Integer strength;
    }

}
