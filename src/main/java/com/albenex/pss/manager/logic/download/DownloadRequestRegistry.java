package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.ForwardingDownloadPipeContext;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.StreamingDownloadPipeContext;
import com.albenex.pss.util.http.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/**
 * Finds where the data of an incoming device upload (named by its download request id) should
 * go: a download pipe on this server, or another grid server it is forwarded to.
 */
public abstract class DownloadRequestRegistry {

    /**
     * Told when the registry is done with an incoming stream.
     */
    public interface IncomingStreamCallback {
        /**
         * @param allBytesRead - whether the whole stream was read
         */
        void finishedWithStream(boolean allBytesRead);
    }

    protected final Logic logic;

    protected DownloadRequestRegistry(Logic logic) {
        this.logic = logic;
    }

    /**
     * Looks up the context that takes the upload for a request and passes it (or null when there
     * is none) to the callback exactly once.
     * @param isRedirect - the upload has already been redirected here once
     */
    public abstract void retrieveStreamingDownloadContext(String requestId, boolean isRedirect,
            Consumer<StreamingDownloadPipeContext> cb);

    /**
     * Hands an incoming upload stream to the context that takes it (see
     * {@link #retrieveStreamingDownloadContext}). With no context the stream is left unread and
     * the callback is told so at once.
     * @param async - read the stream in the background
     * @param isRedirect - the upload has already been redirected here once
     */
    public void incomingStream(String requestId, InputStream in, boolean async, boolean isRedirect,
            IncomingStreamCallback callback) {
        retrieveStreamingDownloadContext(requestId, isRedirect, context -> {
            if (context == null) {
                callback.finishedWithStream(false);
            } else {
                context.acceptStream(requestId, in, async, callback);
            }
        });
    }

    /**
     * A context that forwards the upload to another server's upload URL (the request id is
     * appended to it).
     */
    protected StreamingDownloadPipeContext createForwardingContext(String uploadUrl) throws IOException {
        return new ForwardingDownloadPipeContext(HttpUtil.getHttpClient(), uploadUrl);
    }
}
