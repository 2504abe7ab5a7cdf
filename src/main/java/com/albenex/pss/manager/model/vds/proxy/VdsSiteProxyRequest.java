/*
 * Forwards one proxied HTTP request, described by reqData, through the proxy manager's shared
 * Jetty HttpClient and streams the response back through pushResponseData, with every push passing
 * the same seqGenerator. start builds and sends the request. inputData and inputEof then feed the
 * request body, and abort cancels it. RequestListener pushes the status on onBegin, a text header
 * block on onHeaders and body chunks on onContent, then pushes a closing end-of-data message in
 * onComplete unless a known Content-Length already ran out. When an API key is present, a session
 * cookie is attached: for sessionless users it comes from a per-key cache, otherwise the caller's
 * JSESSIONID is reused or replaced by a new session whose Set-Cookie is appended to the returned
 * headers.
 */
package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.vds.PssSessionManager;
import com.albenex.pss.manager.util.AsyncRequestContentWithContentLength;
import com.albenex.pss.util.Log;
import com.google.common.cache.Cache;

import jakarta.servlet.http.Cookie;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.client.AsyncRequestContent;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.client.transport.HttpResponse;
import org.eclipse.jetty.http.CookieCompliance;
import org.eclipse.jetty.http.CookieParser;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.HttpCookieUtils;
import org.eclipse.jetty.util.Callback;

public class VdsSiteProxyRequest {

    private static final Log LOG = Log.makeLog();

    public final int id;
    /**
     * Handed to every pushResponseData call for this request, so status, headers, body and end
     * pushes all share one counter.
     */
    private AtomicInteger seqGenerator = new AtomicInteger();

    private VdsSiteProxyManager proxyManager;

    private VdsProxyHttpData.VdsProxyRequestData reqData;

    private Request req;
    /**
     * Set only when a non-sessionless caller's cookie is missing or invalid; onHeaders then
     * appends it as a Set-Cookie line.
     */
    private HttpCookie newSessionCookie;

    /**
     * Null when the declared body length is 0, and again after inputEof, so body data arriving
     * then is dropped.
     */
    private AsyncRequestContent inputStream;

    // When user is sessionless.
    private final Cache<String, HttpCookie> sessionCookieCache;

    /**
     * Set in onBegin once the target starts answering.
     */
    private boolean started;

    public boolean hasStarted() {
        return started;
    }

    public VdsSiteProxyRequest(VdsSiteProxyManager proxyManager, VdsProxyHttpData.VdsProxyRequestData reqData, final Cache<String, HttpCookie> sessionCookieCache) {
        this.id = reqData.id;
        this.proxyManager = proxyManager;
        this.reqData = reqData;
        this.sessionCookieCache = sessionCookieCache;
    }

    /**
     * Nothing is sent until this runs. If any step throws, it logs the error and pushes a 500
     * status with end-of-data; on success it returns before that push.
     */
    public void start() {
        final HttpClient client = proxyManager.getHttpClient();
        try {
            final URI uri = proxyManager.makeUri(reqData);

            // Adds the target host:port to the excluded addresses of each proxy configured on the
            // client, so the request goes to the target directly.
            ensureFIPSOutboundProxyNotUsed(client, uri.getHost(), uri.getPort());

            LOG.info(
                "performProxyRequest (%s) %s %s",
                id,
                reqData.method,
                uri);
            req = client.newRequest(uri);
            req.method(reqData.method);

            // Accept-Encoding and User-Agent are removed before the caller's headers are copied,
            // so only caller-supplied values of these two remain; X-PSS-Proxy is added after them.
            req.headers(headers -> {
                headers.remove("Accept-Encoding");
                headers.remove("User-Agent");
                if (reqData.headers != null) {
                    for (final VdsProxyHttpData.VdsProxyHeaderData hdr : reqData.headers) {
                        headers.add(hdr.name, hdr.value);
                    }
                }
                headers.add("X-PSS-Proxy", AuditSession.LOCAL_PROXY_SECRET_VALUE);
            });
            // A 3xx answer is passed back to the caller as is instead of being followed here.
            req.followRedirects(false);
            // The body content is only created here; its bytes arrive later through inputData and
            // are ended by inputEof.
            if (reqData.reqBodyLen != 0) {
                req.body(inputStream = new AsyncRequestContentWithContentLength(reqData.reqBodyLen));
            }
            // !! Should I be a bit more fine-grain re stuff which must be restricted?
            
            // Updates PSS auth token in cookie headers (if it was provided).
            if (reqData.cvmApiKey!=null) {
                // Must run after the caller's headers are copied, because it reads and may remove
                // the Cookie headers set above.
                sessionCookieHandler();
            }
            
            // Caps the whole exchange at five minutes; on expiry onComplete receives a failure and
            // still sends the closing message.
            req.timeout(5, TimeUnit.MINUTES);
            // Returns at once; the listener callbacks run later, as the response arrives.
            req.send(new RequestListener());
            return;
        } catch (final Throwable t) {
            LOG.error(t, "Error initiating proxy request %s %s", reqData.method, reqData.path);
        }
        proxyManager.pushResponseData(id, 500, null, null, null, true, seqGenerator);
    }

    /**
     * Synchronizes on each proxy, since the client and its proxy list are shared by concurrent
     * requests; the contains check keeps a pair such as "example.org:443" from being added twice.
     */
    private void ensureFIPSOutboundProxyNotUsed(final HttpClient client, final String host, final int port) {
        final String exclusion = host + ":" + port;
        
        client.getProxyConfiguration().getProxies().forEach(proxy -> {
            // The new host:port is added to each proxy's exclusion set, keeping the exclusions
            // already there.
            synchronized (proxy) {
                if (!proxy.getExcludedAddresses().contains(exclusion)) {
                    proxy.getExcludedAddresses().add(exclusion);
                }
            }
        });
    }

    /**
     * The write is not awaited (Callback.NOOP), so its completion and errors are not reported
     * here.
     */
    public void inputData(final byte[] data) {
        if (inputStream != null) {
            inputStream.write(ByteBuffer.wrap(data), Callback.NOOP);
        }
    }

    /**
     * Jetty then calls onComplete with a failure, which pushes the closing message because the
     * body end was not reached.
     */
    public void abort() {
        req.abort(new Error("CVM aborted"));
    }

    /**
     * Closing marks the end of the request body; clearing the field makes later inputData and
     * inputEof calls do nothing.
     */
    public void inputEof() {
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
    }

    private class RequestListener implements Response.Listener {
        /**
         * -1 means length unknown, either before headers arrive or when there is no usable
         * Content-Length; otherwise it counts the body bytes still expected.
         */
        long responseRemaining = -1;

        /**
         * The first push carries only the status code, with end-of-data false.
         */
        public void onBegin(final Response response) {
            started = true;
            proxyManager.pushResponseData(id, response.getStatus(), null, null, null, false, seqGenerator);
        }

        /**
         * Returning false stops Jetty from processing Set-Cookie fields itself; the field is added
         * straight to the response headers instead, so it still appears in onHeaders.
         */
        public boolean onHeader(final Response response, final HttpField field) {
            if ("Set-Cookie".equals(field.getName()) || "Set-Cookie2".equals(field.getName())) {
                if (response instanceof HttpResponse) {
                    ((HttpResponse)response).headers(h -> h.add(field));
                }
                return false;
            }
            return true;
        }

        /**
         * Serializes all headers as "Name:Value" lines, e.g. "Content-Type:text/html\n". A
         * Content-Length of 0 ends the response here, and onComplete then pushes nothing more.
         */
        public void onHeaders(final Response response) {
            responseRemaining = getBodyLength(response.getHeaders());
            final StringBuilder sb = new StringBuilder();
            response.getHeaders().forEach(f -> {
                sb.append(f.getName());
                sb.append(':');
                sb.append(f.getValue());
                sb.append('\n');
            });

            // Lets the caller store the session created in sessionCookieHandler.
            if (newSessionCookie != null) {
                sb.append("Set-Cookie");
                sb.append(':');
                sb.append(HttpCookieUtils.getRFC6265SetCookie(newSessionCookie));
                sb.append('\n');
            }

            final boolean eof = responseRemaining == 0;
            proxyManager.pushResponseData(id, null, sb.toString(), null, null, eof, seqGenerator);
            if (eof) {
                LOG.trace("Request %s: result %s (no content)", id, response.getStatus());
            }
        }

        /**
         * A missing Content-Length counts as unknown (-1), so a body ended by connection close is
         * finished in onComplete. A value that cannot be parsed counts as unknown (-1).
         */
        private long getBodyLength(HttpFields headers) {
            long len;
            try {
                len = headers.getLongField(HttpHeader.CONTENT_LENGTH.asString());
            } catch (Throwable t) {
                len = -1;
            }
            return len;
        }

        /**
         * With Content-Length 100 and chunks of 60 and 40, responseRemaining goes 40 then 0 and
         * the second push is flagged as the end. Math.max keeps extra bytes from making it
         * negative; with length unknown no chunk ends the response and onComplete does.
         */
        public void onContent(final Response response, final ByteBuffer content) {
            boolean eof = false;
            if (responseRemaining != -1) {
                responseRemaining = Math.max(0L, responseRemaining - content.remaining());
                eof = responseRemaining == 0;
            }
            proxyManager.pushResponseData(id, null, null, content, Callback.NOOP, eof, seqGenerator);
            if (eof) {
                LOG.trace("Request %s: result %s (by len)", id, response.getStatus());
            }
        }

        /**
         * Logs the outcome; the closing push below covers unknown length, failures and bodies
         * shorter than declared, while a count that reached 0 was already ended.
         */
        @Override
        public void onComplete(final Result result) {
            if (result.getResponseFailure() != null) {
                LOG.error(result.getResponseFailure(), "Request %s: response failure", id);

            } else if (result.getRequestFailure() != null) {
                LOG.error(result.getRequestFailure(), "Request %s: request failure", id);

            } else if (result.getFailure() != null) {
                LOG.error(result.getFailure(), "Request %s: failure", id);

            } else if (result.getResponse() != null && responseRemaining != 0) {
                LOG.trace("Request %s: result %s", id, result.getResponse().getStatus());

            } else if (result.getResponse() != null) {
                LOG.trace("Request %s: onComplete", id);

            } else {
                LOG.info("Request %s: dunno what happened", id);
            }
            if (responseRemaining != 0) {
                // !! what to do if IO error occured while reading body?
                // send well-formed message ending response & log error? or leave other side to
                // detect unexpected end of data

                // clean up by sending seq == last send, no more data
                proxyManager.pushResponseData(id, null, null, null, null, true, seqGenerator);
            }
        }
    }

    /**
     * Checks the current session cookie and determines whether a new session
     * cookie is required. The request headers can be updated to include the new
     * cookie, otherwise when queried, a separate header will need to be added to
     * the response headers.
     */
    private void sessionCookieHandler() {
        // Checks the current session cookie and determines whether a new session cookie is required.
        // The request headers can be updated to include the new cookie, otherwise when queried, a separate header
        // will need to be added to the response headers.
        PssSessionManager sessionManager = proxyManager.getLogic().getWebServerController().getSessionManager();

        // A sessionless key reuses its cached cookie, which is replaced only when missing or its
        // session id is no longer valid; it is added to the request only, and newSessionCookie
        // stays null, so no Set-Cookie is returned.
        if (reqData.isSessionless) {
            HttpCookie tmpSessionCookie = sessionCookieCache.getIfPresent(reqData.cvmApiKey.key);
            if (tmpSessionCookie == null || !VdsCvmSiteCookieManager.isSessionIdValid(sessionManager, tmpSessionCookie.getValue())) {
                tmpSessionCookie = proxyManager.getLogic().getWebServerController().createAuthenticatedSession_getCookie(proxyManager.getLogic().getAuditEntryUser(reqData.cvmApiKey.auditUserMetadata), reqData.cvmApiKey, reqData.isSessionless);
                sessionCookieCache.put(reqData.cvmApiKey.key, tmpSessionCookie);
            }

            // Copied into a final variable so the lambda can capture it.
            final HttpCookie finalTmpSessionCookie = tmpSessionCookie;
            req.headers(headers -> headers.add("Cookie", finalTmpSessionCookie.getName() + "=" + finalTmpSessionCookie.getValue()));
        } else {
            // Gets session cookie from CVM if there is one.
            Cookie sessionCookieFromHeaders = getSessionCookieFromHeader();

            // Wipe if nothing it. Cant trust it.
            if (!VdsCvmSiteCookieManager.isSessionCookieValid(sessionManager, sessionCookieFromHeaders)) {

                // Removes every Cookie header the caller sent, not just the session cookie, before
                // the new one is added.
                if (sessionCookieFromHeaders != null) {
                    removeSessionCookie();
                }

                // Generate a new session - Log on again.
                newSessionCookie = proxyManager.getLogic().getWebServerController().createAuthenticatedSession_getCookie(proxyManager.getLogic().getAuditEntryUser(reqData.cvmApiKey.auditUserMetadata), reqData.cvmApiKey, reqData.isSessionless);
                // A valid existing cookie skips this block, leaving the request's cookies as the
                // caller sent them.
                req.headers(headers -> headers.add("Cookie", newSessionCookie.getName() + "=" + newSessionCookie.getValue()));
            }
        }
    }

    /**
     * Parses the Cookie headers in order with RFC 6265 rules and returns the first header's
     * JSESSIONID match (name case-insensitive), or null when none has one. Within one header a
     * later JSESSIONID overwrites an earlier one before the check.
     */
    private Cookie getSessionCookieFromHeader() {
        List<HttpField> tmpHttpFields = new ArrayList<>(req.getHeaders().getFields("Cookie"));

        AtomicReference<Cookie> cookieRef = new AtomicReference<>();
        CookieParser parser = CookieParser.newParser((name, value, version, domain, path, comment) -> {
            if ("JSESSIONID".equalsIgnoreCase(name)) {
                Cookie cookie = new Cookie(name, value);

                if (domain != null) {
                    cookie.setDomain(domain);
                }
                cookie.setPath(path);

                cookieRef.set(cookie);
            }
        }, CookieCompliance.RFC6265, null);

        for (HttpField httpField : tmpHttpFields) {
            parser.parseField(httpField.getValue());
            if (cookieRef.get() != null) {
                return cookieRef.get();
            }
        }

        return null;
    }

    private void removeSessionCookie() {
        req.headers(headers -> headers.remove("Cookie"));

    }
}
