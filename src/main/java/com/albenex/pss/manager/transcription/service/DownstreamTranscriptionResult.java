/*
 * Holds the outcome of one transcription call, built either from an HTTP response by forResponse
 * or from a local problem by failed. Local failures carry status -1, no headers and an empty body,
 * which is how isDownstreamFailure tells the two kinds apart.
 */
package com.albenex.pss.manager.transcription.service;

import com.albenex.pss.util.Log;

import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public record DownstreamTranscriptionResult(Map<String, List<String>> headers,
                                            Optional<String> body,
                                            boolean success,
                                            String error,
                                            int statusCode) {

    public static final int LOCAL_FAILURE_STATUS_CODE = -1;
    private static final Log LOG = Log.makeLog();
    public static DownstreamTranscriptionResult forResponse(final HttpResponse<String> response, final boolean debug) {

        // Only status 200 counts as success, so any other code, including other 2xx codes, is
        // treated as a failure.
        final boolean success = response.statusCode() == 200;
        if (debug) {
            LOG.info("Got %s response from transcription service: \nCode: %s,\nHeaders: %s\nBody:\n%s", success ? "successful" : "failure", response.statusCode(),  response.headers().map(), response.body());
        }
        // On success the error is an empty string rather than null.
        return new DownstreamTranscriptionResult(response.headers().map(), Optional.ofNullable(response.body()), success, success ? "" : formError(response), response.statusCode());
    }

    private static String formError(final HttpResponse<String> response) {
        // A 500 response with body "oops" gives "Error code 500\nResponse:\noops", while a blank
        // body gives just "Error code 500".
        return "Error code " + response.statusCode() + (response.body().isBlank() ? "" : "\nResponse:\n" + response.body());
    }

    public boolean isDownstreamFailure() {
        // Returns true for every result built from an HTTP response, successful or not, and false
        // only for results created by failed.
        return statusCode != LOCAL_FAILURE_STATUS_CODE;
    }

    public static DownstreamTranscriptionResult failed(final String error) {
        return new DownstreamTranscriptionResult(Collections.emptyMap(), Optional.empty(), false, error, LOCAL_FAILURE_STATUS_CODE);
    }

}
