package com.albenex.pss.manager.logic.evidence.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;
import com.albenex.pss.manager.logic.ccvault.service.CommandCentralService;
import com.albenex.pss.manager.logic.ccvault.service.ServiceBase;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import org.eclipse.jetty.http.HttpMethod;

/**
 * The evidence service of an agency: reads the agency's tags and device configuration from the
 * evidence host. The paths are "agencies/{agencyId}/tags" and ".../devices/{id}/configuration".
 * With debug on, every request and reply is logged.
 */
public class EvidenceServiceImpl extends ServiceBase implements CommandCentralService {

	private static final Log LOG = Log.makeLog();

	protected final String agencyId;
	protected final boolean debug;

	public EvidenceServiceImpl(CCVaultHttpClient client, String agencyId, boolean debug) {
		super(client);
		this.agencyId = agencyId;
		this.debug = debug;
	}

	/** The path below which this service's resources of the agency lie. */
	protected String basePath() {
		return "agencies/" + agencyId + "/";
	}

	@Override
	public void getTags(OAuthAccessToken token, ResultHandler<String> result) {
		get(basePath() + "tags", token, result);
	}

	@Override
	public void getConfiguration(String deviceId, OAuthAccessToken token, ResultHandler<String> result) {
		get(basePath() + "devices/" + deviceId + "/configuration", token, result);
	}

	protected void get(String path, OAuthAccessToken token, ResultHandler<String> result) {
		if (debug) {
			LOG.info("Evidence request GET %s", path);
		}
		client.clientRequest(HttpMethod.GET, path, (String) null, token, res -> {
			if (res.failed()) {
				if (debug) {
					LOG.info("Evidence request GET %s failed: %s", path, res.cause());
				}
				result.handle(AsyncResult.failedResult(res.cause()));
			} else {
				if (debug) {
					LOG.info("Evidence reply to GET %s: %s", path, res.result().response);
				}
				result.handle(AsyncResult.succeededResult(res.result().response));
			}
		});
	}
}
