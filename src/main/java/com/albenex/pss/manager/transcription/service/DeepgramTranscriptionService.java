/*
 * Sends a local audio file as the body of an HTTP POST to a Deepgram "listen" endpoint and wraps
 * the outcome in a DownstreamTranscriptionResult. The endpoint URL is built once in the
 * constructor from the hostname and the model's API version. Each call appends the config's query
 * parameters to it. One HttpClient is reused for every request. Missing files, I/O errors and
 * interrupts become failed results rather than exceptions.
 */
package com.albenex.pss.manager.transcription.service;

import com.albenex.pss.manager.transcription.model.DeepgramModel;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class DeepgramTranscriptionService {

    private static final Log LOG = Log.makeLog();

    private final boolean debugLog;
    private final String apiKey;
    private final String url;
    private final HttpClient client;

    public DeepgramTranscriptionService(final String hostname, final DeepgramModel model, final String apiKey, final boolean debugLog) {
        this.apiKey = apiKey;
        this.url = formApiUrl(hostname, model);
        this.debugLog = debugLog;
        this.client = HttpClient.newBuilder().build();
    }

    private static String formApiUrl(final String hostname, final DeepgramModel model) {
        return "%s%s%s/listen".formatted(hostname, hostname.endsWith("/") ? "" : "/", model.apiVersion());
    }

    public DownstreamTranscriptionResult requestTranscriptionForFileSource(final DeepgramRequestConfig config, final File binary) {
        try {
            // Checked before any request is built, so a missing file yields a local failure with
            // status -1 instead of an I/O error from the body publisher.
            if (!binary.exists()) {
                return DownstreamTranscriptionResult.failed("Got passed a non-existent file " + binary.getAbsolutePath());
            }
            final URI uri = URI.create(url + "?" + config.buildParams());
            if (debugLog) {
                LOG.info("Formed request URI:\nPOST %s,\nFor file:\n %s", uri, binary.toPath());
            }
            final HttpRequest request = HttpRequest.newBuilder(uri)
                    .header("Authorization", "Token " + apiKey)
                    .POST(HttpRequest.BodyPublishers.ofFile(binary.toPath())).build();
            if (debugLog) {
                LOG.info("Built request for deepgram: " + request);
            }
            // The response body is read fully into a String, and the result type decides success
            // from the status code.
            return DownstreamTranscriptionResult.forResponse(client.send(request, HttpResponse.BodyHandlers.ofString()), debugLog);
        } catch (final IOException e) {
            LOG.error(e, "Failure during downstream transcription call");
            return DownstreamTranscriptionResult.failed(e.getMessage());
        } catch (final InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so callers further
            // up can still see the interruption.
            Thread.currentThread().interrupt();
            LOG.error(e, "Interrupted during downstream transcription call");
            return DownstreamTranscriptionResult.failed(e.getMessage());
        }
    }

}
