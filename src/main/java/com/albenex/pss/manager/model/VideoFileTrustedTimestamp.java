package com.albenex.pss.manager.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

/**
 * A trusted timestamp (RFC 3161) taken of a video file's digest: the request sent to the
 * timestamp authority, its response, and the point at which it was taken.
 */
@Embeddable
public class VideoFileTrustedTimestamp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * When the timestamp was taken. Stored by ordinal.
     */
    public enum WhenCreated {
        DOWNLOAD
    }

    private byte[] trustedTimestampRequest;
    private byte[] trustedTimestampResponse;
    private WhenCreated whenCreated;

    protected VideoFileTrustedTimestamp() {
    }

    public VideoFileTrustedTimestamp(byte[] trustedTimestampRequest, byte[] trustedTimestampResponse,
            WhenCreated whenCreated) {
        this.trustedTimestampRequest = trustedTimestampRequest;
        this.trustedTimestampResponse = trustedTimestampResponse;
        this.whenCreated = whenCreated;
    }

    /**
     * The DER-encoded timestamp request.
     */
    public byte[] getTrustedTimestampRequest() {
        return trustedTimestampRequest;
    }

    protected void setTrustedTimestampRequest(byte[] trustedTimestampRequest) {
        this.trustedTimestampRequest = trustedTimestampRequest;
    }

    /**
     * The DER-encoded timestamp response.
     */
    @Column(nullable = false)
    public byte[] getTrustedTimestampResponse() {
        return trustedTimestampResponse;
    }

    protected void setTrustedTimestampResponse(byte[] trustedTimestampResponse) {
        this.trustedTimestampResponse = trustedTimestampResponse;
    }

    public WhenCreated getWhenCreated() {
        return whenCreated;
    }

    protected void setWhenCreated(WhenCreated whenCreated) {
        this.whenCreated = whenCreated;
    }
}
