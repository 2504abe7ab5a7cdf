package com.albenex.pss.manager.logic.evidencecom;

import com.albenex.pss.manager.logic.evidencecom.dto.TokenResponseDto;
import com.albenex.pss.manager.model.ExportJob;

import java.io.IOException;

/**
 * One export profile's connection to the ingestion API for one export job: the service client,
 * the current access token and when it runs out, and the evidence owner's id at the service.
 */
public class EvidenceComSession {
    private final EvidenceComService service;
    private final ExportJob exportJob;
    private final String clientId;
    private final String clientSecret;
    private String ownerId;
    private TokenResponseDto token;
    private long tokenExpiresAt;

    public EvidenceComSession(EvidenceComService service, ExportJob exportJob, String clientId, String clientSecret) {
        this.service = service;
        this.exportJob = exportJob;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public EvidenceComService getService() {
        return service;
    }

    /** The export job the session uploads for; null when testing a configuration. */
    public ExportJob getExportJob() {
        return exportJob;
    }

    String getClientId() {
        return clientId;
    }

    String getClientSecret() {
        return clientSecret;
    }

    /** The current token; null before the first token request. */
    public synchronized TokenResponseDto getToken() {
        return token;
    }

    synchronized void setToken(TokenResponseDto token) {
        this.token = token;
        this.tokenExpiresAt = System.currentTimeMillis() + token.expires_in * 1000L;
    }

    /** True if there is a token with more than the given number of seconds left. */
    synchronized boolean hasTokenFor(long minSecsLeft) {
        return token != null && tokenExpiresAt - System.currentTimeMillis() > minSecsLeft * 1000L;
    }

    /** The service id of the evidence owner; null until set. */
    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /** Shuts the session's client down; calls made after this fail. */
    public void close() throws IOException {
        service.close();
    }

    @Override
    public String toString() {
        return "EvidenceComSession [exportJob=" + exportJob + ", ownerId=" + ownerId + "]";
    }
}
