/*
 * Supplies the second-generation token and command-central service implementations, each built on
 * its first call and then reused from the inherited fields. Each one wraps a new CCVaultHttpClient
 * around the shared HTTP client and executor. The token service points at the helper's
 * identity-management URL with the client credentials, and the command-central service points at
 * the vault host with the agency id.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.service.CommandCentralService;
import com.albenex.pss.manager.logic.ccvault.service.TokenService;
import com.albenex.pss.manager.logic.ccvault2.service.CommandCentralServiceImpl;
import com.albenex.pss.manager.logic.ccvault2.service.TokenServiceImpl;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;

public class CCVaultV2ServiceManager extends CCVaultServiceManager {
  private final Log LOG = Log.makeLog();

  public CCVaultV2ServiceManager(CCVaultHelper helper) {
    super(helper);

    // The HttpUtil client is assigned after the superclass constructor runs. If creating it fails,
    // the error is logged and rethrown as IllegalStateException, so no instance is built without a
    // client.
    try {
      this.httpClient = HttpUtil.getHttpClient();
    } catch (Exception e) {
      LOG.error(e, "Problem initialising http client.");
      throw new IllegalStateException(e);
    }
  }

  @Override
  public TokenService tokenService() throws Exception {
    if (tokenServiceInstance == null) {
      tokenServiceInstance = new TokenServiceImpl(new CCVaultHttpClient(httpClient, helper.getIdManagementUrl(), executor), helper.getClientId(),
                                                  helper.getClientSecret(), helper.getClientScope());
    }
    return tokenServiceInstance;
  }

  @Override
  public CommandCentralService commandCentralService() {
    if (commandCentralService == null) {
      commandCentralService = new CommandCentralServiceImpl(new CCVaultHttpClient(httpClient, helper.getVaultHost(), executor), helper.getAgencyId());
    }
    return commandCentralService;
  }

}
