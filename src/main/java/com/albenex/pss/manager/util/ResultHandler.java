package com.albenex.pss.manager.util;

/**
 * Receives the outcome of an asynchronous operation.
 */
@FunctionalInterface
public interface ResultHandler<T> {

    void handle(AsyncResult<T> result);
}
