/*
 * Renders a TransferAgentConfiguration as the XML .config file the agent reads: one add element
 * per setting, in a fixed order, with CRLF line endings.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a transfer agent configuration as the agent's .config file: an XML appSettings list of
 * keys and values.
 */
public class TransferAgentConfigFormatter {
    private final CsrTemplateBuilder csrTemplateBuilder;

    public TransferAgentConfigFormatter(CsrTemplateBuilder csrTemplateBuilder) {
        this.csrTemplateBuilder = csrTemplateBuilder;
    }

    public String format(TransferAgentConfiguration config) {
        Map<String, String> values = new LinkedHashMap<>();
        // The LinkedHashMap keeps insertion order, which becomes the file's order; a null value
        // leaves its key out of the file entirely.
        values.put("AgentId", config.agentId == null ? null : config.agentId.toString());
        values.put("TenantId", config.tenantId == null ? null : config.tenantId.toString());
        values.put("EcmsUrl", config.ecmsUrl);
        values.put("ServerBaseUri", config.baseUri);
        values.put("RegistrationCode", config.registrationCode);
        // CsrTemplateBuilder puts the agent id first as CN and skips any CN in the template.
        values.put("CsrSubject", csrTemplateBuilder.build(config.agentId, config.csrTemplate));
        values.put("ServerMachineName", config.machineName);
        values.put("CreatedBy", config.createdBy);
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<configuration>\r\n  <appSettings>\r\n");
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() != null) {
                sb.append("    <add key=\"").append(e.getKey()).append("\" value=\"").append(escape(e.getValue())).append("\" />\r\n");
            }
        }
        sb.append("  </appSettings>\r\n</configuration>\r\n");
        return sb.toString();
    }

    /**
     * Ampersand is replaced first so the entities added by the later replacements are not escaped
     * again; for example a"b&c becomes a&quot;b&amp;c.
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
