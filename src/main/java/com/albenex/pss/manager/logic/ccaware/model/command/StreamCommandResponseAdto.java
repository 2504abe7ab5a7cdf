package com.albenex.pss.manager.logic.ccaware.model.command;

/**
 * A message to the Aware service about a device's stream: its kind and data, for a customer's
 * device and camera.
 */
public class StreamCommandResponseAdto {
    public StreamCommandReponseType responseType;
    public String responseData;
    public String customerId;
    public String deviceId;
    public String cameraId;
}
