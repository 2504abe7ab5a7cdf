/*
 * Decides whether a USB transfer agent request may proceed by checking, in order, that USB
 * transfer is configured and enabled, that the tenant id supplied matches the agency id, and that
 * the access code passes the registration code check. Each supplier and the predicate is called
 * only when the steps before it passed.
 */
package com.albenex.pss.manager.webserver.auth.usbtransfer;

import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.util.Log;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Lets a USB transfer agent's request in when USB transfer is enabled, the request names this
 * server's agency as its tenant, and its access code is a registration code still waiting for its
 * agent.
 */
public class TransferAgentAuthenticator {
    private static final Log LOG = Log.makeLog();

    private final SettingsController settings;
    private final Supplier<UUID> tenantIdProvider;
    private final Supplier<String> accessCodeProvider;
    private final Predicate<String> registrationCodeCheck;

    public TransferAgentAuthenticator(SettingsController settings, Supplier<UUID> tenantIdProvider,
            Supplier<String> accessCodeProvider, Predicate<String> registrationCodeCheck) {
        this.settings = settings;
        this.tenantIdProvider = tenantIdProvider;
        this.accessCodeProvider = accessCodeProvider;
        this.registrationCodeCheck = registrationCodeCheck;
    }

    public boolean isAuthenticated() {
        UsbTransferConfig config = settings.getUsbTransferConfig();
        if (config == null || !config.enabled) {
            return false;
        }
        UUID tenant;
        // An IllegalArgumentException from the tenant supplier, as UUID.fromString throws for
        // malformed text, counts as a failed check rather than an error.
        try {
            tenant = tenantIdProvider.get();
        } catch (IllegalArgumentException e) {
            LOG.info("Transfer agent request with a bad tenant id");
            return false;
        }
        // The null check matters because Objects.equals(null, null) is true: with no agency id
        // set, a missing tenant would otherwise pass.
        if (tenant == null || !Objects.equals(tenant, settings.getAgencyId())) {
            LOG.info("Transfer agent request for another tenant");
            return false;
        }
        String code = accessCodeProvider.get();
        // A null code fails without calling the predicate.
        return code != null && registrationCodeCheck.test(code);
    }
}
