/*
 * Declares two asynchronous calls to a remote endpoint, one fetching a DeviceConfig and one
 * posting a CsrRequest, each reporting its outcome through a ResultHandler instead of returning
 * it.
 */
package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.device.conf.DeviceConfig;
import com.albenex.pss.manager.logic.ccvault.device.csr.CsrRequest;
import com.albenex.pss.manager.logic.ccvault.device.csr.CsrResponse;
import com.albenex.pss.manager.util.ResultHandler;

public interface DeviceConfigurationService {
	void getDeviceConfiguration(String url, ResultHandler<DeviceConfig> result);
	void signingRequest(String url, CsrRequest csr, ResultHandler<CsrResponse> result);
}
