package com.albenex.pss.manager.util;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

/**
 * Receives the outcome of an asynchronous operation.
 */
@FunctionalInterface
public interface ResultHandler<T> {

    void handle(AsyncResult<T> result);

    /** Runs an asynchronous step of a service's client and waits for its result; its failure is thrown. */
    static <T> T await(Consumer<ResultHandler<T>> step, String service) throws IOException {
        CompletableFuture<T> future = new CompletableFuture<>();
        step.accept(res -> {
            if (res.succeeded()) {
                future.complete(res.result());
            } else {
                future.completeExceptionally(res.cause() != null ? res.cause() : new IOException(service + " request failed"));
            }
        });
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw new IOException(e.getCause().getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for " + service, e);
        }
    }
}
