package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the device config qr code response.
 */
public class DeviceConfigQRCodeResponseAdto {

    public String qrcode;
    public String errorCode;
}
