/*
 * Builds and caches the HTTP-backed services that the CC Vault layer uses for evidence, taking
 * endpoints and credentials from the helper. Each service is created on its first request and
 * reused afterwards. The token service targets the identity-management URL, and the
 * command-central services target the vault host. Version 0 returns the event service, and any
 * other version returns the EvidenceServiceImpl kept in its own field. The shared HTTP client is
 * created once in the constructor and reused by every service.
 */
package com.albenex.pss.manager.logic.evidence;

import com.albenex.pss.manager.logic.ccvault.CCVaultHelper;
import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.service.AuditService;
import com.albenex.pss.manager.logic.ccvault.service.CommandCentralService;
import com.albenex.pss.manager.logic.ccvault.service.TokenService;
import com.albenex.pss.manager.logic.ccvault2.service.TokenServiceImpl;
import com.albenex.pss.manager.logic.evidence.service.EvidenceEventServiceImpl;
import com.albenex.pss.manager.logic.evidence.service.EvidenceServiceImpl;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;

public class EvidenceServiceManager extends CCVaultServiceManager {

    private final Log LOG = Log.makeLog();

    protected CommandCentralService commandCentralServiceSF;

    /**
     * A failure to get the HTTP client is rethrown as an unchecked IllegalStateException, so no
     * manager exists without a client. The factory call in CCEvidenceRecordingsHelper then throws.
     */
    public EvidenceServiceManager(CCVaultHelper helper) {
        super(helper);
        try {
            httpClient = HttpUtil.getHttpClient();
        } catch (Exception e) {
            LOG.error(e, "Problem initialising http client.");
            throw new IllegalStateException(e);
        }
    }

    @Override
    public TokenService tokenService() throws Exception {
        // If decrypting the client secret throws, the exception leaves here, the field stays null
        // and the next call tries again.
        if (this.tokenServiceInstance == null) {
            this.tokenServiceInstance = new TokenServiceImpl(
                    new CCVaultHttpClient(httpClient, helper.getIdManagementUrl(), executor), helper.getClientId(),
                    helper.getClientSecret(), helper.getClientScope());
        }
        return this.tokenServiceInstance;
    }

    @Override
    public CommandCentralService commandCentralService() {
        if (this.commandCentralService == null) {
            this.commandCentralService = new EvidenceEventServiceImpl(
                    new CCVaultHttpClient(httpClient, helper.getVaultHost(), executor), helper.getAgencyId(),
                    helper.debugCCRequests());
        }

        return this.commandCentralService;
    }

    @Override
    public CommandCentralService commandCentralService(int version) {
        // Only 0 selects the event service. Every other value, negative ones included, shares the
        // single EvidenceServiceImpl instance.
        if (version == 0) {
            return commandCentralService();
        }

        if (this.commandCentralServiceSF == null) {
            this.commandCentralServiceSF = new EvidenceServiceImpl(
                    new CCVaultHttpClient(httpClient, helper.getVaultHost(), executor), helper.getAgencyId(),
                    helper.debugCCRequests());
        }

        return this.commandCentralServiceSF;
    }

    @Override
    public AuditService auditService() {
        if (this.auditService == null) {
        }

        return this.auditService;
    }

}
