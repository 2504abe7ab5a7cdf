/*
 * Hands request creation and the scheduler straight to a wrapped Jetty HttpClient, with no pacing
 * or limits added.
 */
package com.albenex.pss.util.http;

import java.net.URI;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.util.thread.Scheduler;

/** A very simple implementation, without rate-limiting */
public class SimpleVdsHttpClient implements VdsHttpClient
{
    private final HttpClient client;

    public SimpleVdsHttpClient(HttpClient client)
    {
        this.client = client;
    }

    @Override
    public Request newRequest(URI uri)
    {
        return client.newRequest(uri);
    }

    @Override
    public Scheduler getScheduler()
    {
        return client.getScheduler();
    }
}
