package com.albenex.pss.util.http;

import java.net.URI;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.util.thread.Scheduler;

/**
 * Creates HTTP requests and exposes the scheduler used for them.
 */
public interface VdsHttpClient
{
    Request newRequest(URI uri);
    Scheduler getScheduler();
}
