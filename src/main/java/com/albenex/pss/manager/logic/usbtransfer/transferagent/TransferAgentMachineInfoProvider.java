package com.albenex.pss.manager.logic.usbtransfer.transferagent;

/**
 * Tells which server machine made a transfer agent configuration.
 */
public interface TransferAgentMachineInfoProvider {
    String getMachineName();
}
