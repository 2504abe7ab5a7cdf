package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Writes the subject a transfer agent's certificate request must have as an X.500 name string
 * (for example "CN=...,OU=...,O=...,C=..."), with the agent's id as common name.
 */
public class CsrTemplateBuilder {

    public String build(UUID agentId, Map<String, String> rdns) {
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        if (agentId != null) {
            b.addRDN(BCStyle.CN, agentId.toString());
        }
        if (rdns != null) {
            for (Map.Entry<String, String> e : rdns.entrySet()) {
                if (!"CN".equalsIgnoreCase(e.getKey())) {
                    b.addRDN(BCStyle.INSTANCE.attrNameToOID(e.getKey()), e.getValue());
                }
            }
        }
        return b.build().toString();
    }
}
