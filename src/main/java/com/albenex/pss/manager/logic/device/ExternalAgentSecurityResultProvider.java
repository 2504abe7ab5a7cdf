package com.albenex.pss.manager.logic.device;

public class ExternalAgentSecurityResultProvider {

    public boolean isClientTrusted() {
        // Client certificate validation is not performed here; clients are always trusted.
        return true;
    }
}
