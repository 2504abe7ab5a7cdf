/*
 * Owns one USB camera port: it binds a loopback server, launches ucam for the device and routes
 * ucam's messages by stream id to the H.264 or JPEG stream. A state machine under mutex drives
 * restarts. STARTING polls every 5 seconds until a supported device is present and ucam launches.
 * STARTED lasts until the ucam process exits, which goes through STOPPING to close connections and
 * back to STARTING. shutDown sets STOPPED, which ends the retry loop and also closes the listening
 * socket.
 */
package com.albenex.pss.ivr.input.uvc;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.UnixUsbUtils;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessUtils;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

public class UvcCameraController {

    private static final Log LOG = Log.makeLog();

    /**
     * Compared against the vid:pid:product string built in isSupportedDevice.
     */
    private static final String X100_ID = "0c45:6366:292A-IPC-OV2710";
    private static final String X200_ID = "0c45:6366:292A-IPC-OV9715";


    private EventLoopGroup eventGroup;
    private String usbPortName;

    private final UvcCameraH264Stream h264Stream;
    private final UvcCameraJpegStream jpegStream;

    private Channel serverChannel;
    /**
     * Holds accepted ucam connections, plus the server channel when closeConnection is asked to
     * close the socket.
     */
    private ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    private enum State {
        STARTING, STARTED, STOPPING, STOPPED
    };

    private Object mutex = new Object();
    private State state = State.STARTING;

    public UvcCameraController(final EventLoopGroup eventGroup, 
            CodecManager codecManager, UcamChannelFactory channelFactory,
            String usbPortName) {
        this.eventGroup = eventGroup;
        this.usbPortName = usbPortName;
        h264Stream = new UvcCameraH264Stream(eventGroup, codecManager, this);
        jpegStream = new UvcCameraJpegStream(eventGroup, codecManager, this);
        // Stream id 0 goes to H.264 and 1 to JPEG; any other id throws, and the handler then
        // closes that connection.
        serverChannel = channelFactory.create(channels, message -> {
            
            switch (message.streamId) {
                case 0:
                    h264Stream.receiveUvcSample(message.data, message.timestamp);
                    break;
                case 1:
                    jpegStream.receiveUvcSample(message.data, message.timestamp);
                    break;
                default:
                    throw new IOException("received invalid stream id");
            }
        });

        // Called last so both streams and the bound port exist before ucam is launched.
        launchUcamIfRequired();
    }
    
    private int getPort() {
        // The server is already bound, so this returns the OS-chosen port when the factory bound
        // to port 0.
        return ((InetSocketAddress)serverChannel.localAddress()).getPort();
    }

    public String getUsbPortName() {
        return usbPortName;
    }

    public UvcCameraH264Stream getH264Stream() {
        return h264Stream;
    }

    public UvcCameraJpegStream getJpegStream() {
        return jpegStream;
    }

    private boolean isSupportedDevice(UnixUsbUtils.UsbDeviceInfo info) {
        // Only an exact match of vid, pid and product against one of the two ids passes.
        String id = String.format("%s:%s:%s", info.vid, info.pid, info.product);
        return StringUtil.areEqual(X100_ID, id) || StringUtil.areEqual(X200_ID, id);
    }

    private void startUcamProcess(String busnum, String devnum) throws IOException {
        final ProcessUtils.BackgroundProcess process = UcamProcess.launch(busnum, devnum, getPort());

        // Both streams are marked connected as soon as ucam is launched, before any sample
        // arrives.
        h264Stream.uvcDeviceConnected();
        jpegStream.uvcDeviceConnected();
        // Runs when ucam exits. Unless shut down, STOPPING makes launchUcamIfRequired close the
        // connections and return to STARTING, so a relaunch is tried 5 seconds later.
        ProcessUtils.waitForAsync(process, String.format("ucam %s", usbPortName), () -> {
            LOG.info("ucam process %s stopped", usbPortName);
            synchronized (mutex) {
                if (state != State.STOPPED) {
                    state = State.STOPPING;
                    launchUcamIfRequired();
                }
            }

        });
    }

    protected void closeConnection(boolean closeSocket) {
        LOG.info("closing ucam connection %s", usbPortName);
        if (closeSocket) {
            // Adding the server channel makes channels.close() also unbind the port. With false
            // only accepted connections close, so a relaunched ucam can reach the same port.
            channels.add(serverChannel);
        }
        channels.close();
        h264Stream.uvcDeviceDisconnected();
        jpegStream.uvcDeviceDisconnected();
    }

    private void launchUcamIfRequired() {
        synchronized (mutex) {
            switch (state) {
                // With no device, an unsupported device or a failed launch, the state stays
                // STARTING and the check repeats every 5 seconds. An unsupported device logs a
                // warning on each attempt.
                case STARTING:
                    // check if device is connected, if so attempt to start ucam process and set state to STARTED
                    if (OsUtil.isUsbDeviceConnected(usbPortName)) {
                        try {

                            final UnixUsbUtils.UsbDeviceInfo info = OsUtil.getUsbDeviceInfo(usbPortName);
                            if (isSupportedDevice(info)) {
                                startUcamProcess(info.busnum, info.devnum);
                                state = State.STARTED;
                            } else {
                                LOG.warn("not a supported uvc device %s:%s - %s", info.vid, info.pid, info.product);
                            }
                        } catch (IOException e) {
                            LOG.error(e, "failed attempting to start ucam");

                        }
                    }
                    break;
                case STOPPING:
                    // Closing the connections and disconnecting both streams before returning to
                    // STARTING clears the old session before a new ucam starts.
                    closeConnection(false);
                    state = State.STARTING;
                    break;
                case STARTED:
                    LOG.warn("launchUcamIfRequired() called in state %s", state);
                    break;
            }

            // either STARTED, or STARTING with failure to connect uvc or start
            // ucam, so if STARTING then schedule another attempt after timeout
            if (state == State.STARTING) {
                // STOPPED has no case, so after shutDown nothing is rescheduled and any pending
                // attempt does nothing.
                eventGroup.schedule(this::launchUcamIfRequired, 5, TimeUnit.SECONDS);
            }
        }
    }

    public void shutDown() {
        synchronized (mutex) {
            // Set under the lock before closing, so a concurrent process-exit callback sees
            // STOPPED and does not restart ucam.
            state = State.STOPPED;
        }
        closeConnection(true);

    }

    
}
