package com.albenex.pss.manager.hibernate;

/**
 * A piece of work that may throw anything, run inside a database context.
 */
@FunctionalInterface
public interface Thrunnable {

    void run() throws Throwable;
}
