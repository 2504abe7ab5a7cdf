package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host name of this machine (the COMPUTERNAME or HOSTNAME variable when it cannot be looked up).
 */
public class TransferAgentMachineInfoProviderImpl implements TransferAgentMachineInfoProvider {

    @Override
    public String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            String name = System.getenv("COMPUTERNAME");
            return name != null ? name : System.getenv("HOSTNAME");
        }
    }
}
