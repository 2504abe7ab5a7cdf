package com.albenex.pss.manager.webclient;

import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.VdsHttpClient;
import com.albenex.pss.util.json.Transport;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.CompletableResponseListener;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.FormRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

/**
 * A client of the VDS endpoints of a central server: each request is a form post to
 * /vds/{path} with the packed payload and the transport version, answered by a packed
 * {@link VdsResponse}. The login session is kept by the cookies of the HTTP client.
 */
public class VdsWebClient implements AutoCloseable {

    private static final Log LOG = Log.makeLog();
    private static final long REQUEST_TIMEOUT_SECS = 60;

    private final URI uri;
    private final VdsHttpClient httpClient;
    private final int maxResponseSize;
    private final Transport transport = new Transport();
    private volatile boolean closed;

    /**
     * The answer to a request sent without waiting; get() waits for it. A request that fails (no
     * connection, no answer within the request's timeout, an answer that cannot be unpacked) is
     * answered with an error response carrying the failure's message.
     */
    public static class FutureVdsResponse {
        private final CompletableFuture<VdsResponse> future;

        public FutureVdsResponse(CompletableFuture<VdsResponse> future) {
            this.future = future;
        }

        /** Waits for the answer; the request's own timeout bounds the wait. */
        public VdsResponse get() {
            try {
                return future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return VdsResponse.error("Interrupted waiting for VDS response");
            } catch (ExecutionException | CancellationException e) {
                Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
                LOG.info("VDS request failed: %s", cause.toString());
                return VdsResponse.error("VDS request failed: " + cause.getMessage());
            }
        }

        public CompletableFuture<VdsResponse> toCompletableFuture() {
            return future;
        }
    }

    /**
     * @param uri the central server's address
     * @param maxResponseSize the largest answer accepted, in bytes
     */
    public VdsWebClient(URI uri, VdsHttpClient httpClient, int maxResponseSize) {
        this.uri = uri;
        this.httpClient = httpClient;
        this.maxResponseSize = maxResponseSize;
    }

    /**
     * Logs the site in. The central server's login request (VdsClient.Login) carries the base
     * station and the site's identifier and password only, so the three trailing options must be
     * null, null and false.
     */
    public VdsResponse logon(int basestationRandomId, String basestationUuid, String identifier, String password,
            String newPassword, String oneTimeCode, boolean force) throws IOException, Transport.TransportException {
        if (newPassword != null || oneTimeCode != null || force) {
            throw new IllegalArgumentException("The central server's login takes no password change, code or force option");
        }
        VdsClient.Login login = new VdsClient.Login();
        login.identifier = identifier;
        login.password = password;
        login.basestationRandomId = basestationRandomId;
        login.basestationUuid = basestationUuid;
        return post("login/", login).get();
    }

    /** Asks for the secret of the site's account; needs a logged-in session. */
    public FutureVdsResponse getSiteSecret() throws Transport.TransportException {
        return post("sitesecret/", null);
    }

    /** Ends the session at the central server. */
    public void logout() throws IOException, Transport.TransportException {
        VdsResponse response = post("logout/", null).get();
        if (!response.isOk()) {
            LOG.info("VDS logout refused: %s", response);
        }
    }

    /** Sends the payload to the path under /vds/ of the central server. */
    public FutureVdsResponse post(String path, Object payload) throws Transport.TransportException {
        if (closed) {
            throw new IllegalStateException("VDS web client closed");
        }
        Fields form = new Fields();
        if (payload != null) {
            if (payload instanceof Transport.PackForTransport p) {
                p.packBeforeSending(transport, Transport.VERSION);
            }
            form.put("PAYLOAD", transport.pack(payload, Transport.VERSION));
        }
        form.put("TRANSPORT_VERSION", Integer.toString(Transport.VERSION));

        Request request = httpClient.newRequest(uri.resolve("/vds/" + path))
                .method(HttpMethod.POST)
                .timeout(REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS)
                .headers(h -> h.put("X-PSS-Transport-Version", Integer.toString(Transport.VERSION)))
                .body(new FormRequestContent(form, StandardCharsets.UTF_8));

        CompletableFuture<VdsResponse> result = new CompletableResponseListener(request, maxResponseSize).send()
                .thenApply(this::unpack);
        return new FutureVdsResponse(result);
    }

    private VdsResponse unpack(ContentResponse res) {
        if (res.getStatus() == 401) {
            return VdsResponse.unauthorised();
        }
        try {
            if (res.getStatus() / 100 != 2) {
                throw new IOException("HTTP " + res.getStatus() + " from central server");
            }
            VdsResponse r = transport.unpack(res.getContentAsString(), VdsResponse.class, Transport.VERSION);
            if (r == null) {
                throw new IOException("Empty answer from central server");
            }
            r.unpackAfterReceiving(transport, Transport.VERSION);
            return r;
        } catch (IOException | Transport.TransportException e) {
            throw new java.util.concurrent.CompletionException(e instanceof IOException ? e
                    : new IOException("Cannot unpack answer from central server", e));
        }
    }

    /** Stops new requests; the HTTP client is shared and stays open. */
    @Override
    public void close() {
        closed = true;
    }
}
