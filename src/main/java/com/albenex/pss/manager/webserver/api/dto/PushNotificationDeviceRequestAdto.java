package com.albenex.pss.manager.webserver.api.dto;

/**
 * Body of send notification to device REST POST request.
 **/
public class PushNotificationDeviceRequestAdto {

	/** Device serial number. **/
	public String device;

	/** Operator username **/
	public String operator;

	/** Optional message **/
	public String message;

}
