package com.albenex.pss.manager.model.vds;

import com.albenex.pss.util.json.Transport;
import com.albenex.pss.util.json.Transport.TransportException;

/**
 * The answer to a VDS request, packed with {@link Transport} at the version of the request. A
 * payload object is packed to JSON text before sending and unpacked on demand by
 * {@link #getPayload(Class)} at the version it came with.
 * <p>
 * The wire shape is kept to a status, an optional response code name, a message, a retry delay for
 * rate control and the payload text.
 */
public class VdsResponse implements Transport.PackForTransport {

    public enum Status {
        OK,
        FAIL,
        ERROR,
        BAD_REQUEST,
        UNAUTHORISED,
        INCOMPATIBLE_TRANSPORT,
        RATE_CONTROL
    }

    private Status status;
    private String code;
    private String statusMessage;
    private Long retryDelayMs;
    private String payloadJson;
    private transient Object payload;
    private transient int transportVersion = Transport.VERSION;

    public VdsResponse() {
    }

    public VdsResponse(Status status, String statusMessage) {
        this.status = status;
        this.statusMessage = statusMessage;
    }

    public static VdsResponse success() {
        return new VdsResponse(Status.OK, null);
    }

    public static VdsResponse success(Object payload) {
        VdsResponse r = success();
        r.payload = payload;
        return r;
    }

    public static VdsResponse fail(String message) {
        return new VdsResponse(Status.FAIL, message);
    }

    public static VdsResponse error(String message) {
        return new VdsResponse(Status.ERROR, message);
    }

    /**
     * An error carrying a handler specific response code, sent by its name.
     */
    public static VdsResponse error(Enum<?> code, String message) {
        VdsResponse r = error(message);
        r.code = code == null ? null : code.name();
        return r;
    }

    public static VdsResponse badRequest(String message) {
        return new VdsResponse(Status.BAD_REQUEST, message);
    }

    public static VdsResponse unauthorised() {
        return new VdsResponse(Status.UNAUTHORISED, "Unauthorised");
    }

    public static VdsResponse incompatibleTransport(String message) {
        return new VdsResponse(Status.INCOMPATIBLE_TRANSPORT, message);
    }

    /**
     * Asks the client to try again after the given delay.
     */
    public static VdsResponse rateControl(long retryDelayMs) {
        VdsResponse r = new VdsResponse(Status.RATE_CONTROL, "Busy, retry later");
        r.retryDelayMs = retryDelayMs;
        return r;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isOk() {
        return status == Status.OK;
    }

    public boolean isUnauthorised() {
        return status == Status.UNAUTHORISED;
    }

    public boolean isRateControl() {
        return status == Status.RATE_CONTROL;
    }

    public String getCode() {
        return code;
    }

    /**
     * True when this carries the given handler response code.
     */
    public boolean isCode(Enum<?> c) {
        return c != null && c.name().equals(code);
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Long getRetryDelayMs() {
        return retryDelayMs;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
        this.payloadJson = null;
    }

    /**
     * The payload as the given type: the object set on this side, or the received JSON text
     * unpacked; null when there is none.
     */
    public <T> T getPayload(Class<T> clazz) throws TransportException {
        if (payload != null && clazz.isInstance(payload)) {
            return clazz.cast(payload);
        }
        if (payloadJson == null) {
            return null;
        }
        T t = new Transport().unpack(payloadJson, clazz, transportVersion);
        if (t instanceof Transport.PackForTransport p) {
            p.unpackAfterReceiving(new Transport(), transportVersion);
        }
        payload = t;
        return t;
    }

    @Override
    public void packBeforeSending(Transport transport, int version) throws TransportException {
        if (payload != null) {
            if (payload instanceof Transport.PackForTransport p) {
                p.packBeforeSending(transport, version);
            }
            payloadJson = transport.pack(payload, version);
        }
    }

    @Override
    public void unpackAfterReceiving(Transport transport, int version) throws TransportException {
        transportVersion = version;
        payload = null;
    }

    @Override
    public String toString() {
        return "VdsResponse[" + status + (code == null ? "" : " " + code)
                + (statusMessage == null ? "" : ": " + statusMessage) + "]";
    }
}
