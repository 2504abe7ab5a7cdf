package com.albenex.pss.manager.logic.ccaware.model.command;

/**
 * A command from the Aware service for one device of one customer: start or stop a stream, ask
 * for presence, or pass an SDP answer.
 */
public class StreamCommandAdto {
    /** What the command asks for. */
    public enum RequestType {
        Stream,
        PresenceRequest,
        SdpAnswer
    }

    /** The details of a stream command. */
    public static class RequestData {
        public boolean videoStreamingEnabled;
    }

    public String customerId;
    public String deviceId;
    public RequestType requestType;
    public RequestData requestData;
}
