package com.albenex.pss.manager.logic.evidencecom.http;

import com.albenex.pss.manager.logic.ccvault.exception.HttpException;

/**
 * A failed ingestion API call, with the service's error. Rate limiting (429) and server errors
 * (5xx) are worth retrying.
 */
public class EvidenceComException extends HttpException {
    private static final long serialVersionUID = 1L;
    private final transient EvidenceComError error;

    public EvidenceComException(EvidenceComError error, int statusCode) {
        super(error.message, statusCode);
        this.error = error;
    }

    public EvidenceComError getError() {
        return error;
    }

    public boolean shouldRetry() {
        return getStatusCode() == 429 || getStatusCode() >= 500;
    }
}
