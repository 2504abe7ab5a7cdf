/*
 * Base for the camera's H.264 and JPEG streams. The controller calls uvcDeviceConnected after
 * launching ucam to start the heartbeat timer. Subclasses call receiveUvcSample for each payload,
 * which marks the stream available. uvcDeviceDisconnected clears the metadata and reports the
 * stream gone. A receive timeout closes the controller's ucam connections, which disconnects both
 * streams at once.
 */
package com.albenex.pss.ivr.input.uvc;

import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.util.concurrent.ScheduledExecutorService;

public abstract class BaseUvcAvStream extends BaseSourceAvStream {

    private static final Log LOG = Log.makeLog();

    /**
     * Guards changes to the online flag.
     */
    protected final Object mutex = new Object();
    private boolean online;
    private UvcCameraController controller;

    public BaseUvcAvStream(ScheduledExecutorService eventLoop, CodecManager codecManager, UvcCameraController controller, String codecName) {
        super(eventLoop, codecManager, "uvc " + controller.getUsbPortName() + " " + codecName, null);
        this.controller = controller;
    }
    
    public void uvcDeviceConnected() {
        startHeartbeatTimer();
        
    }

    /**
     * Only sets online on the first sample after startup or a disconnect; the subclass override
     * handles the payload and releasing buf.
     */
    public void receiveUvcSample(ByteBuf buf, long timestamp) {
        synchronized (mutex) {
            if (!online) {
                // assume stream is available after first message is received
                online = true;
            }
        }

    }

    public void uvcDeviceDisconnected() {
        synchronized(mutex) {
            if (online) {
                online = false;
                stopHeartbeatTimer();
            }
        }
        // Clearing the metadata makes the next connection rebuild it from fresh data and restart
        // its timestamp base.
        videoMeta = null;
        reportStreamGone("device disconnected");
    }
    
    @Override
    protected boolean isStreamAvailable() {
        return online;
    }
    
    @Override
    public void close() {
        
    }
    
    

    @Override
    protected void connect() {
        
    }

    @Override
    protected void stopIfRequired() {
    }
    
    @Override
    protected void receiveTimeout(int secsElapsed) {
        LOG.info("timeout %ss", secsElapsed);
        // Passing false keeps the listening socket bound, so a relaunched ucam can reconnect to
        // the same port.
        controller.closeConnection(false);
    }


}
