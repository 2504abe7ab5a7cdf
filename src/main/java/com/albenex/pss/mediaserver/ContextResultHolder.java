package com.albenex.pss.mediaserver;

import com.albenex.pss.util.Log;

import jakarta.servlet.AsyncContext;

/**
 * Holds the servlet async context of one media request until it completes, and records how the
 * request ended: the first error set (not found, bad request, internal or client I/O) is kept. On
 * completion the async context is completed once, the rate-limit place is released, the metrics
 * are finished and a failed request is logged.
 */
public class ContextResultHolder {

    private static final Log LOG = Log.makeLog();

    /** how a request ended */
    public enum ResultType {
        OK,
        NOT_FOUND,
        REQUEST_ERROR,
        INTERNAL_ERROR,
        CLIENT_IO_ERROR,
        ASYNC_CONTEXT_ALREADY_COMPLETE
    }

    private final AsyncContext asyncContext;
    private final Metrics metrics;
    private final MediaResourceForm form;
    private final RequestLimiter.RequestLimitToken limitToken;

    private ResultType resultType = ResultType.OK;
    private String error;
    private boolean completed;
    private boolean metadataReceived;
    private long framesReceived;

    public ContextResultHolder(AsyncContext asyncContext, Metrics metrics, MediaResourceForm form,
            RequestLimiter.RequestLimitToken limitToken) {
        this.asyncContext = asyncContext;
        this.metrics = metrics;
        this.form = form;
        this.limitToken = limitToken;
    }

    public AsyncContext getAsyncContext() {
        return asyncContext;
    }

    /**
     * The request's timing trace, or null when none is kept.
     */
    public Metrics metrics() {
        return metrics;
    }

    public synchronized void setNotFoundError(String error) {
        setError(ResultType.NOT_FOUND, error);
    }

    public synchronized void setRequestError(String error) {
        setError(ResultType.REQUEST_ERROR, error);
    }

    public synchronized void setInternalError(String error) {
        setError(ResultType.INTERNAL_ERROR, error);
    }

    public synchronized void setClientIOError(String error) {
        setError(ResultType.CLIENT_IO_ERROR, error);
    }

    private void setError(ResultType type, String message) {
        if (resultType == ResultType.OK) {
            resultType = type;
            error = message;
        }
    }

    /** the source's metadata has been read */
    public synchronized void receiveMetadata() {
        metadataReceived = true;
    }

    /** a video frame has been read */
    public synchronized void receiveFrame() {
        framesReceived++;
    }

    public void completeWithNotFoundError(String error) {
        setNotFoundError(error);
        complete();
    }

    public void completeWithRequestError(String error) {
        setRequestError(error);
        complete();
    }

    public void completeWithClientIOError(String error) {
        setClientIOError(error);
        complete();
    }

    /**
     * Ends a request whose async context was already completed (the client went away), so only the
     * book-keeping is done.
     */
    public void completeWithAsyncContextAlreadyCompleteError() {
        synchronized (this) {
            setError(ResultType.ASYNC_CONTEXT_ALREADY_COMPLETE, "async context already complete");
            if (completed) {
                return;
            }
            completed = true;
        }
        finish(false);
    }

    /**
     * Completes the request; later calls do nothing.
     */
    public void complete() {
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
        }
        finish(true);
    }

    private void finish(boolean completeContext) {
        try {
            if (completeContext) {
                asyncContext.complete();
            }
        } catch (IllegalStateException e) {
            LOG.info("Media request %s already complete: %s", form, e.getMessage());
        } finally {
            if (limitToken != null) {
                limitToken.release();
            }
            if (metrics != null) {
                metrics.finish();
            }
        }
        ResultType type;
        String message;
        synchronized (this) {
            type = resultType;
            message = error;
        }
        if (type != ResultType.OK && type != ResultType.ASYNC_CONTEXT_ALREADY_COMPLETE) {
            LOG.info("Media request %s ended with %s: %s (metadata %s, %s frames)", form, type, message,
                    metadataReceived ? "read" : "not read", framesReceived);
        }
    }

    public synchronized ResultType getResultType() {
        return resultType;
    }

    public synchronized String getError() {
        return error;
    }
}
