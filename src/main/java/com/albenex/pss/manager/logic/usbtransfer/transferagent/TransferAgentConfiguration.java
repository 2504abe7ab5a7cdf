package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import java.util.Map;
import java.util.UUID;

/**
 * What a USB transfer agent is installed with: its id, the ECMS it uploads to, the address of this
 * server, the one-time registration code it registers with, the subject its certificate request
 * must have, the tenant (agency) it belongs to, and the server machine and user that made it.
 */
public class TransferAgentConfiguration {
    public UUID agentId;
    public UUID tenantId;
    public String ecmsUrl;
    public String baseUri;
    public String registrationCode;
    public Map<String, String> csrTemplate;
    public String machineName;
    public String createdBy;
}
