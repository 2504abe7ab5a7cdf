package com.albenex.pss.manager.logic.ccaware.model.event;

/**
 * An event about a customer's device sent to the Aware service queue.
 */
public class AwareDeviceRequestAdto {
    public String customerId;
    public String deviceId;
}
