/*
 * A source stream that never connects and never reports itself available; all its lifecycle hooks
 * are empty and it passes no codec manager to the base class.
 */
package com.albenex.pss.ivr.input;

import com.albenex.pss.avstream.BaseSourceAvStream;

import java.util.concurrent.ScheduledExecutorService;

public class NoopAvStream extends BaseSourceAvStream
{
    public NoopAvStream(ScheduledExecutorService executor, String name)
    {
        super(executor, null, name, null);
    }

    @Override
    protected boolean isStreamAvailable()
    {
        return false;
    }

    @Override
    public void close()
    {
    }

    @Override
    protected void connect()
    {
    }

    @Override
    protected void stopIfRequired()
    {
    }

    @Override
    protected void receiveTimeout(int secsElapsed)
    {
    }
}
