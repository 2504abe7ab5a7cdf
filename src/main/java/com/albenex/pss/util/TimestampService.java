/*
 * Obtains an RFC 3161 trusted timestamp for a video file digest using BouncyCastle and the Jetty
 * HTTP client. generateTimestamp builds a DER-encoded request, posts it to the configured
 * timestamp authority, checks the reply against that same request and returns both byte arrays as
 * a VideoFileTrustedTimestamp marked as created at download. The steps must run in that order
 * because validation needs the exact request bytes that were sent, including their nonce.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.util.http.HttpUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class TimestampService {
    private static final Log LOG = Log.makeLog();
    private final String TSA_URL;

    public TimestampService(Logic logic) {
        // The authority URL is read once at construction, so later changes to the init settings
        // are not seen by an existing instance.
        this.TSA_URL = logic.getInitSettings().getDownloadTrustedTimestampingUrl();
    }

    public VideoFileTrustedTimestamp generateTimestamp(String videoFileId, byte[] videoFileDigest) throws Exception {
        byte[] tsqBytes = generateTimestampRequest(videoFileDigest);
        byte[] tsrBytes = generateTimestampResponse(tsqBytes);
        validateResponse(tsqBytes, tsrBytes);
        LOG.info("Generated trusted timestamp for video file: " + videoFileId);
        return new VideoFileTrustedTimestamp(tsqBytes, tsrBytes, VideoFileTrustedTimestamp.WhenCreated.DOWNLOAD);
    }

    /**
     * Parses both byte arrays and throws unless the authority granted the request, returned a
     * token, and that token matches the request.
     */
    protected void validateResponse(byte[] requestBytes, byte[] responseBytes) throws TSPException, IOException {
        TimeStampRequest request = new org.bouncycastle.tsp.TimeStampRequest(requestBytes);
        org.bouncycastle.tsp.TimeStampResponse response = new org.bouncycastle.tsp.TimeStampResponse(responseBytes);

        // Only a plain GRANTED status passes; any other status, including a grant with
        // modifications, is turned into an IOException carrying the status and its text.
        if (response.getStatus() != PKIStatus.GRANTED) {
            throw new IOException("TrustedTimestamping: status"+response.getStatus()+" status string: "+response.getStatusString());
        }

        if (response.getTimeStampToken() == null) {
            throw new IOException("TrustedTimestamping: no TimeStampToken present");
        }

        // BouncyCastle throws TSPException here if the token's message imprint or nonce differs
        // from the request, so a reply meant for another request is rejected.
        response.validate(request);
    }

    private byte[] generateTimestampRequest(byte[] rawSignatureDigest) throws Exception {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        // Asks the authority to put its signing certificate in the token so the timestamp can be
        // verified later from the stored response alone.
        generator.setCertReq(true);
        // The digest is declared as SHA-256, so callers must pass a SHA-256 hash; the current time
        // in milliseconds serves as the nonce that validate later checks.
        TimeStampRequest timeStampRequest = generator.generate(TSPAlgorithms.SHA256, rawSignatureDigest, BigInteger.valueOf(System.currentTimeMillis()));

        return timeStampRequest.getEncoded();
    }

    /** Generate a trusted timestamp response for a provided timestamp request */
    private byte[] generateTimestampResponse(byte[] rawSignatureDigest) throws Exception {
        HttpClient httpClient = HttpUtil.getHttpClient();
        int requestAttempts = 0;
        int maxAttempts = 3;
        // Up to three attempts, each built as a new POST with a ten second timeout and the
        // timestamp-query content type.
        while (requestAttempts < maxAttempts) {
            Request request = httpClient.newRequest(TSA_URL)
                    .method(HttpMethod.POST)
                    .headers(httpFields -> httpFields
                            .add(HttpHeader.CONTENT_TYPE, "application/timestamp-query")
                            .add(HttpHeader.CACHE_CONTROL, "no-cache"))
                    .timeout(10, TimeUnit.SECONDS)
                    .body(new BytesRequestContent(rawSignatureDigest));
            requestAttempts++;
            try {
                ContentResponse response = request.send();
                int status = response.getStatus();
                // Any 200 reply is returned as is; its content is checked only afterwards by
                // validateResponse.
                if (HttpStatus.OK_200 == status) {
                    return response.getContent();
                } else {
                    LOG.info("Failed to connect to the timestamp server: " + status);
                }
            } catch (TimeoutException e) {
                LOG.info("Failed to connect to the timestamp server: timeout");
            }
        }
        LOG.info("Generate trusted timestamp request failed after " + requestAttempts + " attempts");
        // Reached after all three attempts fail, so generateTimestamp never returns a timestamp
        // without a response.
        throw new RuntimeException("Could not generate trusted timestamp for provided file");
    }
}
