package com.albenex.pss.manager.util;

/**
 * The outcome of an asynchronous operation: either it succeeded, with a result (which may be
 * null), or it failed, with a cause.
 */
public final class AsyncResult<T> {

    private final boolean succeeded;
    private final T result;
    private final Throwable cause;

    private AsyncResult(boolean succeeded, T result, Throwable cause) {
        this.succeeded = succeeded;
        this.result = result;
        this.cause = cause;
    }

    public static <T> AsyncResult<T> succeededResult(T result) {
        return new AsyncResult<>(true, result, null);
    }

    /** A success without a result value. */
    public static <T> AsyncResult<T> succeededResult() {
        return new AsyncResult<>(true, null, null);
    }

    public static <T> AsyncResult<T> failedResult(Throwable cause) {
        return new AsyncResult<>(false, null, cause);
    }

    /** A failure without a known cause. */
    public static <T> AsyncResult<T> failedResult() {
        return new AsyncResult<>(false, null, null);
    }

    public boolean succeeded() {
        return succeeded;
    }

    public boolean failed() {
        return !succeeded;
    }

    /** The result of a success; null for a failure. */
    public T result() {
        return result;
    }

    /** The cause of a failure; null for a success. */
    public Throwable cause() {
        return cause;
    }

    @Override
    public String toString() {
        return succeeded ? "AsyncResult[succeeded: " + result + "]" : "AsyncResult[failed: " + cause + "]";
    }
}
