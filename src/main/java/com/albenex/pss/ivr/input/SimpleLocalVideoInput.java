/*
 * Collects an input's streams and PTZ controller through setters, then starts and closes the
 * streams as a group. The setters must run before start, since start and shutdown act only on the
 * streams set at that time.
 */
package com.albenex.pss.ivr.input;

import com.albenex.pss.avstream.ManagedAvStream;
import com.albenex.pss.ivr.input.ptz.LocalPtzController;

public class SimpleLocalVideoInput implements LocalVideoInput {
    private String name;
    private ManagedAvStream primaryStream;
    private ManagedAvStream liveViewStream;
    private LocalPtzController ptzController;

    public SimpleLocalVideoInput(String name)
    {
        this.name = name;
    }

    public void setPrimaryStream(ManagedAvStream primaryStream)
    {
        this.primaryStream = primaryStream;
    }

    public void setLiveViewStream(ManagedAvStream liveViewStream)
    {
        this.liveViewStream = liveViewStream;
    }

    public void setPtzController(LocalPtzController ptzController)
    {
        this.ptzController = ptzController;
    }

    /**
     * Starts the primary stream before the live-view stream and skips either one that was never
     * set.
     */
    public void start()
    {
        if (this.primaryStream != null)
        {
            this.primaryStream.start();
        }
        if (this.liveViewStream != null)
        {
            this.liveViewStream.start();
        }
    }

    /**
     * Closes each stream that was set, but keeps the references, so the getters still return
     * closed streams; the PTZ controller is not touched.
     */
    public void shutdown()
    {
        if (this.primaryStream != null)
        {
            this.primaryStream.close();
        }
        if (this.liveViewStream != null)
        {
            this.liveViewStream.close();
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ManagedAvStream getPrimaryStream()
    {
        return primaryStream;
    }

    @Override
    public ManagedAvStream getLiveViewStream()
    {
        return liveViewStream;
    }

    @Override
    public LocalPtzController getPtzController()
    {
        return ptzController;
    }

    
}
