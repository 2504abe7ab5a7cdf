/*
 * Performs both calls over the shared CCVaultHttpClient. Each call sends an HTTP request, and its
 * response callback either passes on the transport failure or parses the response body with Gson,
 * then gives the object or the parse exception to the caller's handler. Device configurations are
 * parsed with a Gson that has a custom Param deserializer. Signing requests use the gson inherited
 * from the base class for both the request body and the reply.
 */
package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.device.conf.DeviceConfig;
import com.albenex.pss.manager.logic.ccvault.device.conf.Param;
import com.albenex.pss.manager.logic.ccvault.device.conf.ParamDeserializer;
import com.albenex.pss.manager.logic.ccvault.device.csr.CsrRequest;
import com.albenex.pss.manager.logic.ccvault.device.csr.CsrResponse;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.eclipse.jetty.http.HttpMethod;

public class DeviceConfigurationServiceImpl extends ServiceBase implements DeviceConfigurationService {
	
	/**
	 * A separate Gson instance, so that Param values inside DeviceConfig go through
	 * ParamDeserializer without registering that adapter on the inherited gson.
	 */
	private Gson deviceConfigGson = new GsonBuilder()
			.registerTypeAdapter(Param.class, new ParamDeserializer())
			.create();
	
	public DeviceConfigurationServiceImpl(CCVaultHttpClient client) {
		super(client);
	}

	@Override
	public void getDeviceConfiguration(String url, ResultHandler<DeviceConfig> result) {
		// GET with no request body.
		client.clientRequest(HttpMethod.GET, url, (String)null, null, res -> {
    		if (res.failed()) {
    			result.handle(AsyncResult.failedResult(res.cause()));
    			return;
    		}
    		
    		// The handler is called once per response: on failure, on a parse exception or on
    		// success, and each early return keeps a second call from happening.
    		DeviceConfig deviceConfig = null;
			try {
				deviceConfig = deviceConfigGson.fromJson(res.result().response, DeviceConfig.class);
			} catch (Exception e) {
    			result.handle(AsyncResult.failedResult(e));
    			return;
			}
			result.handle(AsyncResult.succeededResult(deviceConfig));
		});
	}

	@Override
	public void signingRequest(String url, CsrRequest request, ResultHandler<CsrResponse> result) {
		// The CsrRequest is serialised to JSON and sent as the POST body.
		client.clientRequest(HttpMethod.POST, url, gson.toJson(request), null, res -> {
    		if (res.failed()) {
    			result.handle(AsyncResult.failedResult(res.cause()));
    			return;
    		}
    		
    		CsrResponse csrResponse = null;
			try {
				csrResponse = gson.fromJson(res.result().response, CsrResponse.class);
			} catch (Exception e) {
    			result.handle(AsyncResult.failedResult(e));
    			return;
			}
			result.handle(AsyncResult.succeededResult(csrResponse));
		});
	}
}
