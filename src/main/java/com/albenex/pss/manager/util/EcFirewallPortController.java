package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

/**
 * Opens and closes TCP ports in the firewall of a Linux appliance through firewalld
 * (firewall-cmd, run with sudo; runtime rules only, so a restart of the firewall closes them).
 * When firewalld is not running, nothing is done.
 */
public class EcFirewallPortController implements FirewallPortController {

    private static final Log LOG = Log.makeLog();

    private static volatile boolean firewallRunning;

    private final int port;
    private final String description;

    private EcFirewallPortController(int port, String description) {
        this.port = port;
        this.description = description;
    }

    public static FirewallPortController get(int port, String description) {
        return new EcFirewallPortController(port, description);
    }

    /** Finds out whether firewalld is running. */
    public static void initStatus() {
        firewallRunning = run(ProcessCommand.withArgs("sudo", "firewall-cmd", "--state")) == 0;
        LOG.info("Firewall %s", firewallRunning ? "is running" : "is not running");
    }

    private static int run(ProcessCommand cmd) {
        try {
            return ProcessUtils.execForeground(cmd.setDescription("firewall-cmd"));
        } catch (Exception e) {
            LOG.error(e, "Error running %s", cmd);
            return -1;
        }
    }

    @Override
    public void openPort() {
        if (firewallRunning) {
            LOG.info("Opening firewall port %d for %s", port, description);
            run(ProcessCommand.withArgs("sudo", "firewall-cmd", "--add-port=" + port + "/tcp"));
        }
    }

    @Override
    public void closePort() {
        if (firewallRunning) {
            LOG.info("Closing firewall port %d for %s", port, description);
            run(ProcessCommand.withArgs("sudo", "firewall-cmd", "--remove-port=" + port + "/tcp"));
        }
    }
}
