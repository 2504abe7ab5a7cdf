/*
 * Collects static HTTP helpers: reading status and bodies from HttpURLConnection, writing and
 * parsing byte-range and range-digest header values, building client TLS context factories, and
 * inspecting servlet requests. The shared state is one lazily built Jetty HttpClient and its
 * scheduled thread pool, both guarded by lock. getHttpClient creates or replaces them on demand,
 * and shutdown tears both down, after which the next getHttpClient call builds fresh ones. The
 * asynchronous helpers send through that shared client, while setupContentInactivityTimeout
 * attaches a periodic stall check to any request the caller supplies.
 */
package com.albenex.pss.util.http;

import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.eclipse.jetty.client.BufferingResponseListener;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class HttpUtil
{
    private static final Log LOG = Log.makeLog();

    /**
     * Matches values such as "bytes 0-99/1000". Each number group may be empty and the pattern
     * still matches, but Long.parseLong then rejects the empty text.
     */
    private static final Pattern CONTENT_RANGE_REGEX = Pattern.compile(
        "\\s*bytes\\s*(?<start>\\d*)-(?<end>\\d*)/(?<length>\\d*)");
    /**
     * Matches a non-space type token, a start-end byte span and hex digits, with optional
     * whitespace between them, for example "<type> 0-1023 0aff".
     */
    private static final Pattern CONTENT_DIGEST_REGEX = Pattern.compile(
        "\\s*(?<type>\\S*)\\s*(?<start>\\d*)-(?<end>\\d*)\\s*(?<bytes>[0-9a-fA-F]*)");

    /**
     * Guards client and executor, so creation, replacement and shutdown cannot interleave.
     */
    static private final Object lock = new Object();

    /**
     * In milliseconds, as passed to HttpClient.setIdleTimeout: 70000 ms is 70 seconds of idleness
     * before a connection is closed.
     */
    public static final long CLIENT_IDLE_TIMEOUT = 70000L;

    private static HttpClient client;
    private static ScheduledExecutorService executor;

    /**
     * The period of the stall check in setupContentInactivityTimeout. It is also the first delay,
     * and the figure quoted in its abort message.
     */
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;

    /**
     * Returns the response code. A read timeout or a refused connection maps to 503, so callers
     * see the destination as unavailable. A -1 (no valid HTTP response) and any other failure fall
     * through to a logged 500.
     */
    public static int getStatus(HttpURLConnection connection)
    {
        assert(connection != null);

        try
        {
            int status = connection.getResponseCode();
            if (status != -1)
                return status;
        }
        catch(SocketTimeoutException stx)
        {
            // An idle TCP connection has taken too long to receive a response
            // from the server. This likely indicates that the destination
            // server has been reset/shut down or is otherwise not available.
            // We will report back 503 Service Unavailable.
            return HttpURLConnection.HTTP_UNAVAILABLE;
        }
        catch(ConnectException cx)
        {
            // when an endpoint is disabled (e.g. server stopped)
            // a ConnectException is thrown
            return HttpURLConnection.HTTP_UNAVAILABLE;
        }
        catch(Throwable t)
        {
            LOG.error(t, "Error getting status code");
        }

        LOG.error("Status could not be determined from response.");

        return HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    /**
     * Reads the whole body and decodes it as UTF-8. The IOException that getInputStream throws on
     * an error status reaches the caller.
     */
    public static String getContentAsString(HttpURLConnection connection)
        throws IOException
    {
        byte[] bytes = IoUtil.readInputStream(connection.getInputStream());
        return new String(bytes, StringUtil.UTF8);
    }

    /**
     * Produces the form that decodeContentRange parses: (0, 99, 1000) gives "bytes 0-99/1000".
     * There is no check that start <= end < size.
     */
    public static String encodeContentRange(long start, long end, long size)
    {
        return "bytes " + start + "-" + end + "/" + size;
    }

    public static ContentRange decodeContentRange(String header)
    {
        if (header != null)
        {
            Matcher matcher = CONTENT_RANGE_REGEX.matcher(header);
            if (matcher.matches())
            {
                try
                {
                    return new ContentRange(
                        Long.parseLong(matcher.group("start")),
                        Long.parseLong(matcher.group("end")),
                        Long.parseLong(matcher.group("length")));
                }
                catch(NumberFormatException nfx)
                {
                }
            }
        }

        return null;
    }

    /**
     * Writes the type name, the span and the lowercase hex digest, separated by single spaces.
     * Digest bytes {0x0a, 0xff} over 0-1023 end in "0-1023 0aff".
     */
    public static String encodeContentDigest(ContentDigest d)
    {
        return d.digest.type.getDefaultName() + " " + d.start + "-" + d.end + " " +
            new String(Hex.encodeHex(d.digest.digest));
    }

    /**
     * Resolves the type with DigestType.valueOf, which means by enum constant name. A null or
     * non-matching header, an empty or oversized number, or hex of odd length or with bad digits
     * yields null.
     */
    public static ContentDigest decodeContentDigest(String header)
    {
        if (header != null)
        {
            Matcher matcher = CONTENT_DIGEST_REGEX.matcher(header);
            if (matcher.matches())
            {
                try
                {
                    long start = Long.parseLong(matcher.group("start"));
                    long end = Long.parseLong(matcher.group("end"));
                    Digest.DigestType digestType =
                        Digest.DigestType.valueOf(matcher.group("type"));
                    String digestByteString = matcher.group("bytes");
                    byte[] digestBytes =
                        Hex.decodeHex(digestByteString.toCharArray());
                    return new ContentDigest(start, end,
                                             new Digest(digestType, digestBytes));
                }
                catch(NumberFormatException | DecoderException nfx)
                {
                }
            }
        }

        return null;
    }

    /**
     * A parsed Content-Range value: first and last byte offsets, inclusive as in the bytes a-b/n
     * form, plus the total size.
     */
    public static class ContentRange
    {
        public final long start;
        public final long end;
        public final long size;

        public ContentRange(long start, long end, long size)
        {
            this.start = start;
            this.end = end;
            this.size = size;
        }
    }

    /**
     * A digest paired with the byte span it covers, in the layout handled by encodeContentDigest
     * and decodeContentDigest.
     */
    public static class ContentDigest
    {
        public final long start;
        public final long end;
        public final Digest digest;

        public ContentDigest(long start, long end, Digest digest)
        {
            this.start = start;
            this.end = end;
            this.digest = digest;
        }
    }

    /**
     * Uses the JVM default key and trust material, with certificate checking left on.
     */
    public static SslContextFactory.Client createClientSslContextFactory()
        throws NoSuchAlgorithmException,
               KeyManagementException
    {
        return createClientSslContextFactory(null, null, false);
    }

    public static SslContextFactory.Client createClientSslContextFactory(
               KeyManager[] keyManagers,
               TrustManager[] trustManagers)
        throws NoSuchAlgorithmException,
               KeyManagementException
    {
        return createClientSslContextFactory(keyManagers, trustManagers, false);
    }

    /**
     * Passing null managers to SSLContext.init makes JSSE fall back to its default key and trust
     * managers. trustAll only goes to the Jetty factory constructor, while the installed
     * SSLContext carries the given trust managers. Failures are logged and rethrown unchanged.
     */
    public static SslContextFactory.Client createClientSslContextFactory(
               KeyManager[] keyManagers,
               TrustManager[] trustManagers,
               boolean trustAll)
        throws NoSuchAlgorithmException,
               KeyManagementException
    {
        SslContextFactory.Client sslContextFactory =
            new SslContextFactory.Client(trustAll);

        // we are defining our own SSL context because we have our own
        // trust manager and we bind late the key manager
        try
        {
            // The protocol name is taken from the Jetty factory's settings.
            SSLContext context = SSLContext.getInstance(
                                                sslContextFactory.getProtocol());
            context.init(keyManagers, trustManagers, null);
            sslContextFactory.setSslContext(context);
        }
        catch(NoSuchAlgorithmException|KeyManagementException e)
        {
            LOG.error(e, "Error on creating SSLContextFactory");
            throw e;
        }

        return sslContextFactory;
    }

    /**
     * Create a trust manager that checks certificates against the JVM's
     * default trust store, as the SSL context factories above do when given
     * no trust managers.
     */
    public static TrustManager[] getOpenTrustManager()
        throws NoSuchAlgorithmException,
               KeyStoreException
    {
        // A null KeyStore makes the factory load the JVM's default trust store. The cast assumes
        // the first manager is an X509ExtendedTrustManager and throws ClassCastException
        // otherwise.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                                            TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        final X509ExtendedTrustManager trusted =
            (X509ExtendedTrustManager) factory.getTrustManagers()[0];
        return new TrustManager[]
        {
            new X509ExtendedTrustManager()
            {
                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return trusted.getAcceptedIssuers();
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException
                {
                    trusted.checkServerTrusted(chain, authType);
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException
                {
                    trusted.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain,
                        String authType, SSLEngine engine)
                        throws CertificateException
                {
                    trusted.checkServerTrusted(chain, authType, engine);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain,
                        String authType, Socket socket)
                        throws CertificateException
                {
                    trusted.checkServerTrusted(chain, authType, socket);
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain,
                        String authType, SSLEngine engine)
                        throws CertificateException
                {
                    trusted.checkClientTrusted(chain, authType, engine);
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain,
                        String authType, Socket socket)
                        throws CertificateException
                {
                    trusted.checkClientTrusted(chain, authType, socket);
                }
            }
        };
    }

    /**
     * Builds the shared client lazily under lock. A client that stopped or failed without shutdown
     * is stopped, destroyed and replaced. The executor survives such a replacement and a failed
     * start, so only shutdown discards it. Any start failure clears client and surfaces as
     * IOException, so the next call retries from scratch.
     */
    public static HttpClient getHttpClient()
        throws IOException
    {
        synchronized (lock)
        {
            if (client != null && !client.isRunning())
            {
                LOG.warn("HTTP client was found stopped/failed outside of HttpUtil.shutdown() -- discarding and recreating");
                try
                {
                    client.stop();
                }
                catch (Exception e)
                {
                    LOG.error(e, "failed to stop stale httpclient before replacing it");
                }
                client.destroy();
                client = null;
            }

            if (client == null)
            {
                if (executor == null)
                {
                    // Pool threads come from the project's naming thread factory under the name
                    // http_util_client.
                    ThreadUtil.FixedThreadNamer poolThreadNamer =
                        new ThreadUtil.FixedThreadNamer("http_util_client",
                                                         false);
                    ThreadUtil.NamedThreadFactory poolThreadFactory =
                        new ThreadUtil.NamedThreadFactory(poolThreadNamer,
                                                           true, 0L);

                    // Four threads serve as the client's executor and, through
                    // ConfigurableScheduler, as its scheduler too.
                    executor = Executors.newScheduledThreadPool(4,
                                                                poolThreadFactory);
                }

                try
                {
                    SslContextFactory.Client sslContextFactory =
                        createClientSslContextFactory();

                    ClientConnector clientConnector = new ClientConnector();
                    // A single selector handles I/O for every connection of this client.
                    clientConnector.setSelectors(1); // use only one selector
                    clientConnector.setSslContextFactory(sslContextFactory);

                    HttpClientTransport transport =
                        new HttpClientTransportOverHTTP(clientConnector);
                    client = new HttpClient(transport);
                    client.setExecutor(executor);
                    client.setScheduler(new ConfigurableScheduler(executor));
                    client.setIdleTimeout(CLIENT_IDLE_TIMEOUT);
                    client.start();
                }
                catch(Exception e)
                {
                    client = null;
                    throw new IOException("Can't start HTTP client", e);
                }
            }
        }

        return client;
    }

    /**
     * Stops and destroys the client, then interrupts the pool threads with shutdownNow. Stop
     * errors are logged and destruction still proceeds. Both fields are nulled, so a later
     * getHttpClient builds a new client and a new pool.
     */
    public static void shutdown()
    {
        synchronized (lock)
        {
            if (client != null)
            {
                try
                {
                    client.stop();
                }
                catch (Exception e)
                {
                    LOG.error(e, "failed to shutdown httpclient");
                }

                client.destroy();
                client = null;
            }

            if (executor != null)
            {
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    /**
     * Only logs. Any status other than 200 or 204 logs a warning with method, URI and status, plus
     * the failure cause if the exchange failed. The caller in getContentAsString still receives
     * the body.
     */
    private static void checkResult(Result result)
    {
        int status = result.getResponse().getStatus();

        if ((status != HttpURLConnection.HTTP_OK) && (status != HttpURLConnection.HTTP_NO_CONTENT))
        {
            String uri = result.getRequest().getURI().toString();

            if (result.getFailure() != null)
            {
                LOG.error(result.getFailure(), "error during GET request %s", uri);
            }

            LOG.warn("request failed %s %s %s", result.getRequest().getMethod(), uri,
                     status);
        }
    }

    /**
     * An asynchronous GET. Whatever the status, the consumer receives the buffered body, trimmed
     * and turned into null when blank. If building or sending the request throws, it receives null
     * instead. bufferSize caps how much of the body BufferingResponseListener holds.
     */
    public static void getContentAsString(String url,
                                      int bufferSize,
                                      long timeout,
                                      TimeUnit unit,
                                      final Consumer<String> response)
    {
        try
        {
            getHttpClient()
                .newRequest(url)
                .timeout(timeout, unit)
                .send(new BufferingResponseListener(bufferSize)
            {
                @Override
                public void onComplete(Result result)
               {
                    checkResult(result);
                    response.accept(StringUtil.trimToNull(getContentAsString()));
                }
            });
        }
        catch (Throwable t)
        {
            LOG.error(t, "failed to send http request GET %s", url);
            response.accept(null);
        }
    }

    /** @return over HTTP/1.1 */
    public static InputStream getContentAsInputStream(String url,
                                                      final String authHeader,
                                                      long timeout,
                                                      TimeUnit unit)
        throws IOException
    {
        // Sends asynchronously and returns at once. Reads on the returned stream block until
        // response bytes arrive. The Authorization header value is added verbatim.
        InputStreamResponseListener input = new InputStreamResponseListener();
        getHttpClient()
            .newRequest(url)
            .headers(h -> h.add("Authorization", authHeader))
            .timeout(timeout, unit)
            .send(input);
        return input.getInputStream();
    }

    /** @param success true if the operation succeeded. */
    public static String createFileDownloadCookie(HttpServletRequest request, boolean success, boolean secure)
    {
        // The value is the literal true or false. For example, both flags set gives
        // "fileDownload=true; path=/; SameSite=Strict; Secure"; Secure is appended only when
        // secure is true.
        return "fileDownload=" + success +
               "; path=/; SameSite=Strict" + (secure ? "; Secure" : "");
    }

    /**
     * Every 30 seconds the task aborts r in two cases: upload is watched and no request content
     * was sent since the last tick, or download is watched and none was received. It then clears
     * both flags. Example: content flows until 10 s, the 30 s tick clears the flag, and the 60 s
     * tick aborts. A stall is therefore caught 30 to 60 seconds after it begins. The task runs on
     * the caller's executor.
     */
    public static void setupContentInactivityTimeout(ScheduledExecutorService executor,
                                                     Request r,
                                                     String operation,
                                                     boolean upload,
                                                     boolean download)
    {
        // Index 0 marks request content since the last tick and index 1 marks response content. An
        // array lets the lambdas change them.
        boolean[] progress = new boolean[] { false, false };
        ScheduledFuture<?> checker = executor.scheduleAtFixedRate( () ->
        {
            if ( (!progress[0] && upload) || (!progress[1] && download) )
                r.abort(new IOException(operation + " has been stuck for " +
                                        REQUEST_PROGRESS_CHECK_INTERVAL_SECS + " seconds"));

            if (progress[0])
                progress[0] = false;
            if (progress[1])
                progress[1] = false;
        },
        REQUEST_PROGRESS_CHECK_INTERVAL_SECS, REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);

        r.onRequestContent( (request, content) -> progress[0] = true );
        r.onResponseContent( (response, content) -> progress[1] = true );
        r.onComplete( result -> {
            // Cancelling stops the periodic check whether the exchange succeeded, failed or was
            // aborted by the check itself.
            checker.cancel(true);
        });
    }

    /**
     * Returns the declared body length. It returns 0 when there is neither Content-Length nor
     * Transfer-Encoding, since such a request carries no body. It returns -1 when the length is
     * unknown, as with chunked bodies, or when the container throws.
     */
    public static long getBodyLength(HttpServletRequest req)
    {
        long len;
        try
        {
            len = req.getContentLengthLong();
            if (len == -1 && req.getHeader(HttpHeader.TRANSFER_ENCODING.asString()) == null)
                len = 0;
        }
        catch (Throwable t)
        {
            len = -1;
        }

        return len;
    }

    /**
     * Reads the connector purposes stored under the CONNECTOR_PURPOSE request attribute. A request
     * without that attribute counts as not private.
     */
    public static boolean isPrivate(HttpServletRequest request)
    {
        Set<WebServerConfig.AddressFunction> functions =
            (Set<WebServerConfig.AddressFunction>)request.getAttribute("CONNECTOR_PURPOSE");
        if (functions == null)
            return false;
        return functions.contains(WebServerConfig.AddressFunction.PRIVATE);
    }

    // rebuilds the request URL, dropping the query parameters
    // whose names match removeQueryParameter
    public static String getRedirectUrlWithoutParameters(HttpServletRequest request, Predicate<String> removeQueryParameter, String... hack)
    {
        // Each pair's name is the text before its first '='. For example, "a=1&b=2&c" with a
        // predicate matching b becomes "a=1&c". If every pair is removed, reduce finds nothing and
        // the result has no '?' at all.
        String queryString = request.getQueryString();
        if (queryString != null)
            queryString = Arrays.stream(queryString.split("&"))
                    .filter(qs -> !removeQueryParameter.test(qs.split("=")[0]))
                    .reduce((first, second) -> first + "&" + second)
                    .orElse(null);

        String path = request.getPathInfo();
        if (path == null)
            path = "";

        // The result is servlet path plus path info, without scheme, host or context path.
        return request.getServletPath() + path + (queryString == null ? "" : ("?" + queryString));
    }

    /**
     * Pairs a body stream with its length.
     */
    public record InputStreamWithLength(InputStream inputStream, long length) {}
}
