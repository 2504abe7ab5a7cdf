/*
 * Callbacks for one device's stream commands: start or stop a stream, answer a presence request,
 * or take an SDP answer.
 */
package com.albenex.pss.manager.logic.ccaware.device;

import com.albenex.pss.manager.logic.ccaware.model.command.StreamCommandAdto;

/**
 * Receives the Aware service's commands for one device.
 */
public interface CCAwareDeviceProxyListener {
    void stream(StreamCommandAdto.RequestData requestData);

    void stopStream(StreamCommandAdto.RequestData requestData);

    /**
     * Gets no request data, unlike the other three callbacks.
     */
    void presenceRequest();

    void sdpAnswer(StreamCommandAdto.RequestData requestData);
}
