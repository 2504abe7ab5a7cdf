package com.albenex.pss.manager.logic.vds;

/**
 * The outcome of a request that the central manager sent to a site over the site's client
 * session: OK, the site not being connected, or a failure with the site's (or the session's)
 * message.
 */
public class VdsClientEventResponse {

    /** How a request to a site ended. */
    public enum ResponseStatus {
        OK,
        /** The site is not connected, so the request could not be sent. */
        CLIENT_OFFLINE,
        /** The site answered with an error, or no answer came in time. */
        FAILED
    }

    private final ResponseStatus result;

    private final String resultMessage;

    public VdsClientEventResponse(ResponseStatus result, String resultMessage) {
        this.result = result;
        this.resultMessage = resultMessage;
    }

    public static VdsClientEventResponse ok() {
        return new VdsClientEventResponse(ResponseStatus.OK, null);
    }

    public static VdsClientEventResponse clientOffline() {
        return new VdsClientEventResponse(ResponseStatus.CLIENT_OFFLINE, "Site is not connected");
    }

    public static VdsClientEventResponse failed(String message) {
        return new VdsClientEventResponse(ResponseStatus.FAILED, message);
    }

    public boolean isOk() {
        return result == ResponseStatus.OK;
    }

    public ResponseStatus getResult() {
        return result;
    }

    /** The reason of a failed request; null when it succeeded. */
    public String getResultMessage() {
        return resultMessage;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [result=" + result + ", resultMessage=" + resultMessage + "]";
    }
}
