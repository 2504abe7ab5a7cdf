/*
 * Response payload holding a QR code string, an error code, and the mobile app's auth mode and app
 * type.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;

public class DeviceBootstrapQrCodeResponse {

	public String qrcode;
	public String errorCode;
	public MobileAppAuthMode authMode;
	public MobileAppType mobileAppType;

}
