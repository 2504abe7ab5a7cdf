package com.albenex.pss.manager.hibernate;

/**
 * Receives the results of a query one at a time, so that large result sets can be processed without
 * holding them all in memory.
 */
@FunctionalInterface
public interface QueryResultProcessor<R> {
    void process(R result);
}
