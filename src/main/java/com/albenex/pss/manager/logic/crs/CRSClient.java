/*
 * Talks to one CRS host over a shared Jetty HttpClient: it logs in, polls the archive-recordings
 * endpoint for available calls, downloads each call's audio plus a JSON metadata copy to disk, and
 * sets a third-party flag on calls. The login session lives in the client's cookie store, so each
 * operation first calls authenticateCRS, which skips the login while unexpired cookies match the
 * host. Timeouts, execution errors and interrupts are retried after a pause up to a fixed limit,
 * after which a CRS warning is raised through Logic. The shutdown flag, set by shutDown, stops
 * further polls, logins and retries.
 */
package com.albenex.pss.manager.logic.crs;

import com.albenex.pss.manager.logic.crs.model.CRSConfig;
import com.albenex.pss.manager.logic.crs.model.CRSMetadata;
import com.albenex.pss.manager.logic.crs.model.CRSThirdPartyFlagModel;
import com.albenex.pss.manager.logic.crs.model.CRSUser;
import com.albenex.pss.manager.logic.crs.model.Call;
import com.albenex.pss.manager.logic.crs.model.Channel;
import com.albenex.pss.manager.logic.crs.model.PhoneCall;
import com.albenex.pss.manager.logic.crs.model.RadioCall;
import com.albenex.pss.manager.logic.crs.model.SearchRecordingsParams;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpResponseException;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpMethod;

public class CRSClient {

    static final String CRS_AUTHENTICATION_END_POINT = "/api/ThirdParty/Login";
    static final String CRS_ARCHIVE_RECORDING_ENDPOINT = "/api/ThirdParty/GetArchiveRecordings";
    static final String CRS_UPDATE_THIRD_PARTY_FLAG_ENDPOINT = "/api/ThirdParty/SetThirdPartyCallFlag";
    /**
     * Retry counts start at 0, and a retry is refused only once the count exceeds this value, so a
     * failing operation gets up to eleven retries after the first attempt, twelve attempts in all.
     */
    private static final int MAX_RETRY_ATTEMPTS = 10;
    /**
     * With eleven retries, a persistently failing poll or download spends about 55 seconds
     * sleeping, on top of its request timeouts.
     */
    private static final long TIME_TO_WAIT_BEFORE_RETRY_MS = 5000;

    private final CRSConfig crsConfig;
    private final HttpClient httpClient;
    private final ExecutorService executor;
    private final Logic logic;
    private final Gson gson;
    /**
     * Set by shutDown and checked at the start of polls, logins and every retry handler, so a
     * running retry chain ends at its next step instead of sleeping again.
     */
    private volatile boolean shutdown;

    private static final Log LOG = Log.makeLog();

    public CRSClient(HttpClient httpClient,
                     CRSConfig crsConfig,
                     Logic logic) {
        this.crsConfig = crsConfig;
        this.httpClient = httpClient;
        this.logic = logic;

        // The thread name is built from the import profile name in snake case, so each CRS
        // profile's worker is recognisable by name.
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("crs_client_" + StringUtil.toSnakeCase(crsConfig.getImportProfile().getName()), false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);
        // A single worker thread; the pool is handed out by getExecutor and stopped by shutDown.
        this.executor = Executors.newFixedThreadPool(1, poolThreadFactory);

        this.gson = MetadataGsonBuilder.createSimpleGson();
    }

    // Returns a list of call recordings that are available on this CRS host for download
    public CRSMetadata pollCRS() {
        return pollCRS(0);
    }

    /**
     * Sends the archive-recordings search and parses the JSON body into CRSMetadata. A failed
     * login, a non-200 status or a parse error yields null, while thrown transport errors go to
     * handlePollingError with this retry count.
     */
    private CRSMetadata pollCRS(int retryCount) {
        if (shutdown) return null;
        try {
            // authenticating using crs client before polling
            boolean authenticationResult = authenticateCRS(0);
            if (!authenticationResult) return null;

            // creating new request
            Request request = httpClient.POST(crsConfig.getCrsPollerConfig().getHost() + CRS_ARCHIVE_RECORDING_ENDPOINT);
            request.body(new StringRequestContent("application/json", getSearchArchiveRecordingParams()));

            // sending request and blocking
            InputStreamResponseListener listener = new InputStreamResponseListener();
            request.send(listener);
            // Blocks for at most 100 seconds waiting for the response; a timeout throws
            // TimeoutException, which the retry handler treats as retryable.
            Response crsResponse = listener.get(100, TimeUnit.SECONDS);

            if (crsResponse.getStatus() != 200) {  //success status code
                listener.getInputStream().close();
                // A 401 means the session cookie was rejected, so the host's cookies are dropped
                // to force a fresh login. If that login succeeds, the poll runs again with the
                // retry count raised by one, until the retry limit is reached.
                if (crsResponse.getStatus() == 401) {
                    LOG.error("Authentication failed with CRS : %s", crsConfig.getCrsPollerConfig().getHost());
                    clearAuthCookies();
                    authenticationResult = authenticateCRS(0);
                    if (authenticationResult && retryCount < MAX_RETRY_ATTEMPTS)
                        return pollCRS(retryCount + 1);
                    return null;
                }
                LOG.error("Error while polling for CRS host : %s : %s (%s)", crsConfig.getImportProfile().getName(), crsResponse.getReason(), crsResponse.getStatus());
                return null;
            } else {
                // parsing using gson
                try (InputStream stream = listener.getInputStream();
                     InputStreamReader reader = new InputStreamReader(stream)) {
                    // Gson reads straight from the streamed body; a malformed body is logged and
                    // becomes null rather than being retried.
                    return gson.fromJson(reader, CRSMetadata.class);
                } catch (Throwable e) {
                    LOG.error("Error while loading CRS response : %s", e);
                    return null;
                }
            }
        } catch (Throwable error) {
            // The cause is inspected because the 401 may arrive wrapped in a thrown error. A
            // wrapped 401 gets the same cookie clear, re-login and counted retry as the status
            // check above, and past the retry limit or after a failed re-login the method ends
            // with null. Only non-authentication errors reach the retry handler.
            boolean isAuthException = false;
            if (error.getCause() instanceof HttpResponseException) {
                HttpResponseException response = (HttpResponseException) error.getCause();
                if (response.getResponse() != null && response.getResponse().getStatus() == 401) {
                    clearAuthCookies();
                    boolean authenticationResult = authenticateCRS(0);
                    if (authenticationResult && retryCount < MAX_RETRY_ATTEMPTS)
                        return pollCRS(retryCount + 1);
                    isAuthException = true;
                }
            }
            if (!isAuthException) {
                LOG.error("Error while CRS polling : %s", error);
                return handlePollingError(error, retryCount);
            }
        }

        return null;
    }

    /**
     * Only TimeoutException, ExecutionException and InterruptedException are retried, after the
     * pause; other errors return null. Once the count exceeds the maximum, a CRS warning is added
     * instead of retrying.
     */
    CRSMetadata handlePollingError(Throwable e, int retryCount) {
        if (shutdown) return null;
        if (retryCount > MAX_RETRY_ATTEMPTS) {
            logic.crsLogic().addCRSWarning();
            return null;
        }
        if (e instanceof TimeoutException || e instanceof ExecutionException || e instanceof InterruptedException) {
            try {
                Thread.sleep(TIME_TO_WAIT_BEFORE_RETRY_MS);
            } catch (InterruptedException ex) {
                // Restores the interrupt status cleared by the catch so callers can still see it;
                // the retry still goes ahead.
                Thread.currentThread().interrupt();
            }
            LOG.error("Retrying CRS polling . . .  ");
            return pollCRS(retryCount + 1);
        }
        return null;
    }

    public boolean downloadRecordings(Call call, Path storageLocation) {
        return downloadRecordings(call, storageLocation, 0);
    }

    /**
     * Returns true only if every attempted download succeeded. The shared AtomicBoolean starts
     * true and any failing download sets it false, so one bad channel fails the whole call.
     */
    boolean downloadRecordings(Call call, Path storageLocation, int retryCount) {

        AtomicBoolean downloadStatus = new AtomicBoolean(true);

        if (call instanceof PhoneCall) {
            List<Channel> channels = ((PhoneCall) call).channels;

            // If isPrimary is available for any call leg, download only the primary channel.
            // Otherwise download all available calls legs
            List<Channel> primaryChannels = channels.stream().filter(c -> c.isPrimary).collect(Collectors.toList());
            List<Channel> channelsToDownload = primaryChannels.isEmpty() ? channels : primaryChannels;

            // If no selected channel has a media URI, there is nothing to fetch and the call
            // counts as failed.
            if (channelsToDownload.stream().anyMatch(c -> !StringUtil.isEmpty(c.mediaUri))) {
                // Channels download in parallel on the common fork-join pool, which is why the
                // shared status is an AtomicBoolean.
                channelsToDownload
                        .stream()
                        .parallel()
                        .forEach(channel -> {
                            // A JSON round trip gives each task its own copy of the call, so
                            // copyFrom with this channel works on a fresh object and parallel
                            // tasks never share the original call.
                            PhoneCall merged = gson.fromJson(gson.toJson(call), PhoneCall.class)
                                    .copyFrom(channel);

                            downloadMedia(merged, channel, storageLocation, downloadStatus, retryCount);
                        });
            } else {
                downloadStatus.set(false);
            }
        } else {
            if (!StringUtil.isEmpty(call.mediaUri)) {
                // A non-phone call is passed as both the call and the channel, so its own mediaUri
                // and channelId drive the download.
                downloadMedia(call, call, storageLocation, downloadStatus, retryCount);
            } else {
                downloadStatus.set(false);
            }
        }
        return downloadStatus.get();
    }

    /**
     * Logs in if needed and downloads one channel; a failed login marks the status false. Any
     * thrown error goes to handleDownloadErrors, which may call back into this method with a
     * higher retry count.
     */
    void downloadMedia(Call call,
                       Channel channel,
                       Path storageLocation,
                       AtomicBoolean downloadStatus,
                       int retryCount) {

        if (!StringUtil.isEmpty(channel.mediaUri)) {
            try {
                boolean authenticationResult = authenticateCRS(0);
                if (authenticationResult) {
                    doDownloadMedia(call, channel, storageLocation, downloadStatus);
                } else {
                    downloadStatus.set(false);
                }
            } catch (Throwable error) {
                LOG.error("Error downloading file : %s : %s", channel.mediaUri, error);
                handleDownloadErrors(call, channel, storageLocation, error, downloadStatus, retryCount);
                // The interrupt flag is set again only after the retry handling, so it does not
                // cut short the retry's own sleep.
                if (error instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Fetches the media with GET, waiting at most 20 seconds for the response. On status 200 it
     * streams the body to a .wav file in storageLocation, then writes the call as JSON to a .json
     * file with the same base name.
     */
    void doDownloadMedia(Call call,
                         Channel channel,
                         Path storageLocation,
                         AtomicBoolean downloadStatus) throws InterruptedException, TimeoutException, ExecutionException, IOException {
        URI mediaUri = getMediaUri(channel.mediaUri);
        Request request = httpClient
                .newRequest(mediaUri.toString())
                .method(HttpMethod.GET)
                .followRedirects(logic.getInitSettings().getCRSAllowMediaRedirects());

        // Sending request and block
        Instant downloadStarted = DateUtil.getInstant();
        InputStreamResponseListener listener = new InputStreamResponseListener();
        request.send(listener);
        Response response = listener.get(20, TimeUnit.SECONDS);

        if (response.getStatus() == 200) {
            // The base name is the sanitised channel id when one is present, otherwise the call's
            // sanitised id.
            String filename = !StringUtil.isEmpty(channel.channelId) ? StringUtil.toSafeFileName(channel.channelId) :
                    call.getSanitizedCallId();

            // Creates any missing folders first, so the first download into a new location does
            // not fail.
            Files.createDirectories(storageLocation);
            Path wavFile = storageLocation.resolve(filename + ".wav");

            try (InputStream wavIn = listener.getInputStream();
                 OutputStream wavOut = Files.newOutputStream(wavFile)) {
                IoUtil.copyInputStreamToOutputStream(wavIn, wavOut, 4096);
            }

            Instant downloadEnded = DateUtil.getInstant();
            Path metadataFile = storageLocation.resolve(filename + ".json");
            // The metadata is written only after the audio copy returns, so an exception during
            // the copy leaves no .json file.
            IoUtil.writeUtf8File(metadataFile, gson.toJson(call));

            LOG.info("Downloaded CRS media (%s) %s in %sms", call.callId, wavFile.getFileName().toString(), downloadEnded.toEpochMilli() - downloadStarted.toEpochMilli());
        } else {
            downloadStatus.getAndSet(false);
            // Closing the listener's stream discards the unread error body before the status is
            // logged.
            listener.getInputStream().close();
            LOG.error("Error while downloading file : %s : %s", channel.mediaUri, response.getStatus());
        }

    }

    // Resolves a CRS media path against the configured host and rejects anything that leaves that host
    private URI getMediaUri(String mediaPath) throws IOException {
        try {
            URI base = new URI(crsConfig.getCrsPollerConfig().getHost());
            URI reference = new URI(mediaPath);
            // The media path must be a plain absolute path such as /media/1.wav. Full URLs, //host
            // forms, authorities and fragments are all refused before anything is appended.
            if (reference.isAbsolute() || reference.getRawAuthority() != null || reference.getRawFragment() != null
                    || !mediaPath.startsWith("/") || mediaPath.startsWith("//")) {
                throw new IOException("CRS media URI must be a path on the configured host");
            }

            URI target = new URI(base.toString() + mediaPath);

            if (base.getHost() == null || (!"http".equalsIgnoreCase(base.getScheme()) && !"https".equalsIgnoreCase(base.getScheme()))
                    || target.getRawUserInfo() != null || !base.getScheme().equalsIgnoreCase(target.getScheme())
                    || !base.getHost().equalsIgnoreCase(target.getHost()) || base.getPort() != target.getPort()) {
                throw new IOException("CRS media URI must remain on the configured host");
            }
            return target;
        } catch (URISyntaxException e) {
            throw new IOException("Invalid CRS media URI", e);
        }
    }

    /**
     * Works like handlePollingError but reports through downloadStatus. Shutdown, exhausted
     * retries and non-retryable errors set it false, while timeouts, execution errors and
     * interrupts call downloadMedia again after the pause.
     */
    void handleDownloadErrors(Call call,
                              Channel channel,
                              Path storageLocation,
                              Throwable e,
                              AtomicBoolean downloadStatus,
                              int retryCount) {
        if (shutdown) {
            downloadStatus.set(false);
            return;
        }
        if (retryCount > MAX_RETRY_ATTEMPTS) {
            downloadStatus.set(false);
            logic.crsLogic().addCRSWarning();
            return;
        }
        if (e instanceof TimeoutException || e instanceof ExecutionException || e instanceof InterruptedException) {
            try {
                Thread.sleep(TIME_TO_WAIT_BEFORE_RETRY_MS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            LOG.error("Retrying download . . .  ");
            downloadMedia(call, channel, storageLocation, downloadStatus, retryCount + 1);
        } else {
            downloadStatus.set(false);
        }
    }

    /**
     * Logs in only when no unexpired cookie matches the host. A 200 counts as success, and later
     * calls rely on the cookies the client stored from that response.
     */
    public boolean authenticateCRS(int retryCount) {
        if (shutdown) return false;
        if (isValidCookie()) return true;
        try {
            Request request = httpClient.POST(crsConfig.getCrsPollerConfig().getHost() + CRS_AUTHENTICATION_END_POINT);
            request.body(new StringRequestContent("application/json", getCRSAuthenticationParams()));
            ContentResponse response = request.send();
            if (response.getStatus() == 200) {
                return true;
            } else {
                LOG.error("Authentication failed with CRS : %s", crsConfig.getCrsPollerConfig().getHost());
                // After a rejected login, every cookie in the store is cleared, not just this
                // host's.
                if (httpClient.getHttpCookieStore() != null) {
                    httpClient.getHttpCookieStore().clear();
                }
                return false;
            }
        } catch (Throwable error) {
            LOG.error("Error while CRS authentication for host : %s : %s", crsConfig.getImportProfile().getName(), error);
            clearAuthCookies();
            return handleAuthErrors(error, retryCount);
        }
    }

    /**
     * True only when at least one cookie matches the host and none of the matches is expired. An
     * empty match or an unparseable host string forces a new login.
     */
    private boolean isValidCookie() {
        if (httpClient.getHttpCookieStore() != null) {
            try {
                URI crsHost = new URI(crsConfig.getCrsPollerConfig().getHost());
                List<HttpCookie> matchedCookies = httpClient.getHttpCookieStore().match(crsHost);
                //if list is non empty check for non expiry
                if (!matchedCookies.isEmpty()) {
                    //check for cookie expiry
                    return matchedCookies.stream().noneMatch(HttpCookie::isExpired);
                }
            } catch (URISyntaxException e) {
                return false;
            }
        }
        return false;
    }

    // Returns true, if authentication succeeded in the retry attempt
    boolean handleAuthErrors(Throwable e, int retryCount) {
        if (shutdown) return false;
        if (retryCount > MAX_RETRY_ATTEMPTS) {
            logic.crsLogic().addCRSWarning();
            return false;
        }
        // Retries the login after the pause for timeouts, execution errors and interrupts. The
        // interrupt flag is restored only after the retry, so it cannot interrupt the retry's own
        // request.
        if (e instanceof TimeoutException || e instanceof ExecutionException || e instanceof InterruptedException) {
            try {
                Thread.sleep(TIME_TO_WAIT_BEFORE_RETRY_MS);
            } catch (InterruptedException ex) {
                //ignore
            }
            LOG.error("Retrying CRS Authentication . . .  ");
            boolean result = authenticateCRS(retryCount + 1);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return result;
        }
        return false;
    }

    /**
     * The search body is built from the same fixed values on every poll; nothing in it depends on
     * earlier polls.
     */
    private String getSearchArchiveRecordingParams() {
        SearchRecordingsParams params = new SearchRecordingsParams("", "", "true", "true", "false", "1", String.valueOf(0));
        return gson.toJson(params);
    }

    // Builds JSON for CRS authentication
    private String getCRSAuthenticationParams() {
        CRSUser user = new CRSUser(crsConfig.getUser(), crsConfig.getPassword());
        return gson.toJson(user);
    }

    /**
     * Sets the flag first so running retries stop, then drops the host's cookies and calls
     * shutdownNow, which interrupts the worker thread. A failure is logged and rethrown unchecked.
     */
    public void shutDown() {
        shutdown = true;
        clearAuthCookies();
        try {
            executor.shutdownNow();
            LOG.info("Successfully shutdown crs poller : %s", crsConfig.getImportProfile().getName());
        } catch (Exception e) {
            LOG.error("Error while shutting down crs client : %s : %s", crsConfig.getImportProfile().getName(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes only the cookies matching the configured host URI, leaving other hosts' cookies in
     * the shared store.
     */
    void clearAuthCookies() {
        URI uri = null;
        try {
            uri = new URI(crsConfig.getCrsPollerConfig().getHost());
        } catch (URISyntaxException e) {
            LOG.error("Error while clearing cookies %s", e);
        }
        List<HttpCookie> cookies = httpClient.getHttpCookieStore().match(uri);
        URI finalUri = uri;
        cookies.forEach(c -> httpClient.getHttpCookieStore().remove(finalUri, c));
    }

    public boolean updateThirdPartyFlag(Call phoneCallMetadata, int flagValue) {
        return updateThirdPartyFlag(phoneCallMetadata, flagValue, 0);
    }

    /**
     * A settings switch turns the update into a no-op that reports success. Otherwise the request
     * is built, then sent only if login succeeds, and a non-200 reply is logged with its body and
     * returns false without retrying.
     */
    boolean updateThirdPartyFlag(Call call, int flagValue, int retryCount) {
        if (logic.getInitSettings().getCRSDisableThirdPartyFlagUpdate()) {
            LOG.info("Skipping third party flag update for call Id : %s  (disabled)", call.callId);
            return true;
        }
        try {
            Request request = httpClient.POST(crsConfig.getCrsPollerConfig().getHost() + CRS_UPDATE_THIRD_PARTY_FLAG_ENDPOINT);
            request.body(new StringRequestContent("application/json", getCRSThirdPartyFlagModel(call, flagValue)));
            boolean authenticationResult = authenticateCRS(0);
            if (!authenticationResult) {
                return false;
            }
            ContentResponse crsResponse = request.send();

            if (crsResponse.getStatus() == 200) {
                LOG.info("Successfully updated third party flag for call Id : %s", call.callId);
                return true;
            } else {
                LOG.error("Error while updating third party flag : %s : %s", crsConfig.getCrsPollerConfig().getHost(), crsResponse.getContentAsString());
                return false;
            }
        } catch (Throwable error) {
            LOG.error("Error while updating third party flag : %s", error);
            return handleUpdateErrors(call, flagValue, error, retryCount);
        }
    }

    /**
     * Retries straight away, with no pause, for timeouts, execution errors and interrupts, until
     * the count exceeds the maximum; then it warns and returns false.
     */
    boolean handleUpdateErrors(Call call, int flagValue, Throwable e, int retryCount) {
        if (shutdown) return false;
        if (retryCount > MAX_RETRY_ATTEMPTS) {
            LOG.warn("Max retry attempts reached for updating third party flag for call Id : %s", call.callId);
            logic.crsLogic().addCRSWarning();
            return false;
        }
        if (e instanceof TimeoutException || e instanceof ExecutionException || e instanceof InterruptedException) {
            return updateThirdPartyFlag(call, flagValue, retryCount + 1);
        }
        return false;
    }

    /**
     * The call id goes into either the phone-call list or the radio-call list, depending on the
     * call's type, and the other list is null. The leading 1 and the flag value are passed on as
     * given.
     */
    String getCRSThirdPartyFlagModel(Call call, int flagValue) {
        List<String> callList = Collections.singletonList(call.callId);
        return gson.toJson(
                new CRSThirdPartyFlagModel(1,
                        flagValue,
                        call instanceof PhoneCall ? callList : null,
                        call instanceof RadioCall ? callList : null)
        );
    }

    /**
     * Exposes the single-thread pool so callers can schedule this host's work on it.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    public CRSConfig getCrsConfig() {
        return crsConfig;
    }
}
