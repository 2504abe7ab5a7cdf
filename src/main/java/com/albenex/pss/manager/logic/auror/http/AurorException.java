/*
 * Carries a parsed Auror error body together with its HTTP status. The message comes from that
 * body, and shouldRetry treats 429 and every 5xx status as retryable.
 */
package com.albenex.pss.manager.logic.auror.http;

import com.albenex.pss.manager.logic.ccvault.exception.HttpException;

public class AurorException extends HttpException {
    private static final long serialVersionUID = 2752736411312835817L;
    /**
     * Being transient, the error is not serialized, so a deserialized copy has it null and
     * getMessage falls back to "Unspecified Error".
     */
    private transient AurorError error;

    public AurorException(AurorError error, int statusCode) {
        super(error.message, statusCode);
        this.error = error;
    }

    public AurorError getError() {
        return this.error;
    }

    @Override
    public String getMessage() {
        if (this.error != null) {
            return this.error.message;
        } else {
            return "Unspecified Error";
        }
    }

    public boolean shouldRetry() {
        // For example, 429 and 503 give true, while 404 and 408 give false.
        return getStatusCode() == 429 || getStatusCode() >= 500;
    }
}
