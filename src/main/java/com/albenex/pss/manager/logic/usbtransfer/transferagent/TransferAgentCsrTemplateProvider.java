package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The subject a transfer agent's certificate request must have (attribute names as BCStyle knows
 * them): the organisation and country of the init settings (the country only when set) and, as
 * organisational unit, the user the agent is made for.
 */
public class TransferAgentCsrTemplateProvider implements Supplier<Map<String, String>> {
    private final InitSettings initSettings;
    private final Supplier<String> usernameProvider;

    public TransferAgentCsrTemplateProvider(InitSettings initSettings, Supplier<String> usernameProvider) {
        this.initSettings = initSettings;
        this.usernameProvider = usernameProvider;
    }

    @Override
    public Map<String, String> get() {
        Map<String, String> rdns = new LinkedHashMap<>();
        String o = StringUtil.trimToNull(initSettings.getUsbTransferAgentCsrOrganisation());
        if (o != null) {
            rdns.put("O", o);
        }
        String c = StringUtil.trimToNull(initSettings.getUsbTransferAgentCsrCountry());
        if (c != null) {
            rdns.put("C", c);
        }
        String user = StringUtil.trimToNull(usernameProvider.get());
        if (user != null) {
            rdns.put("OU", user);
        }
        return rdns;
    }
}
