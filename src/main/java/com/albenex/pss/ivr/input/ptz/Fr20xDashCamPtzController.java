/*
 * Controls zoom alone on a device through one CGI endpoint, where each change of requested zoom
 * becomes a hex command code: zoom in, zoom out, or a stop that depends on the previous direction.
 * Only the sign of the requested value is sent, while the base class handles sequencing, retries
 * and auto-stop. Each command callback reports plain success from the HTTP status.
 */
package com.albenex.pss.ivr.input.ptz;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.input.LocalVideoInputAuth;
import com.albenex.pss.ivr.util.NettyHttpClient;
import com.albenex.pss.util.Log;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.URI;
import java.net.URISyntaxException;

public class Fr20xDashCamPtzController extends BasePtzController {
    private static final Log LOG = Log.makeLog();
    private NettyHttpClient client;
    private URI baseDeviceUri;
    private FeatureState zoom;

    public Fr20xDashCamPtzController(EventLoopGroup executor, URI baseDeviceUri, IvrPlatformConfigDto.Ptz ptz) {
        super(executor);
        this.baseDeviceUri = baseDeviceUri;
        this.client = new NettyHttpClient(executor);
        this.zoom = registerFeature(new FeatureState(PtzFeature.ZOOM, ptz.zoom));
    }

    @Override
    protected boolean doExecuteMoveCommands() {
        if (zoom.shouldSend()) {
            int zoomValue = zoom.requested;
            // The value last sent is needed to choose which stop code to issue.
            int oldValue = zoom.inProgress;
            // For example, with inProgress 50 and requested 0, the code is "20B", a stop after
            // zooming in.
            String ptzCommand = getPtzCommandCode(zoomValue, oldValue);
            sendCmd(ptzCommand, success-> {
                synchronized (moveSynchronization()) {
                    zoom.sent(zoomValue, success);
                    // On failure, inProgress is not updated, so the same command is retried later.
                    finishedExecutingMoveCommand(success);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The comparisons use only the sign, so zoom speeds 10 and 100 give the same code.
     */
    private String getPtzCommandCode(int newZoom, int oldZoom) {
        if (newZoom > 0.0) {
            return "10B"; // zooming in
        } else if (newZoom < 0.0) {
            return "10C";// zooming out
        } else if (oldZoom > 0.0) {
            return "20B";// stop after zooming in
        } else {
            return "20C";// stop after zooming out
        }
    }

    private interface BooleanConsumer {
        void accept(boolean b);
    }
    
    private void sendCmd(String cmd, BooleanConsumer onComplete) {
        URI uri = commandUri(cmd);
        LOG.info("Sending command %s", uri);
        client.get(uri, auth, r-> {
            // Only the status decides success; the response body is ignored.
            boolean success = r.status().code() >= 200 && r.status().code() <= 299;
            if (!success) {
                LOG.info("Request %s failed: %s", uri, r.status());
            }
            onComplete.accept(success);
        });
    }

    private URI commandUri(String ptzCommand) {
        // PtzParm is fixed, so the configured zoom speed never reaches the device.
        String query = "FwModId=0&PortId=0&PtzCode=0x" + ptzCommand + "&PtzParm=10&FwCgiVer=0x0001";
        try {
            // The multi-argument URI constructor quotes any illegal characters in the query before
            // it is resolved against the base URI.
            return baseDeviceUri.resolve(new URI(null, null, "/goform/app/FwPtzCtr", query, null).toString());
        } catch (URISyntaxException e) {
            throw new Error(e);
        }
    }

    public static void main(String[] args) {
        NioEventLoopGroup workerGroup = null;
        try {
            workerGroup = new NioEventLoopGroup();
            Fr20xDashCamPtzController controller = new Fr20xDashCamPtzController(workerGroup, new URI(args.length > 0 ? args[0] : "http://192.168.3.63/"), new IvrPlatformConfigDto.Ptz());
            controller.setAuth(new LocalVideoInputAuth("root", "root"));
            LOG.info("Zoom in");
            controller.move(PtzFeature.ZOOM, 1);
            controller.applyMoves(5000);
            Thread.sleep(3000);
            LOG.info("Zoom out");
            controller.move(PtzFeature.ZOOM, -1);
            controller.applyMoves(5000);
            Thread.sleep(3000);
            LOG.info("Auto stop");
            controller.move(PtzFeature.ZOOM, 1);
            // With a 1 s limit, the base class requests zoom 0 after the first reply, which sends
            // "20B".
            controller.applyMoves(1000);
            Thread.sleep(3000);

        } catch (Throwable t) {
            LOG.error(t, "Error in Fr20xPtzController test");
        } finally {
            LOG.info("Stopped");
            workerGroup.shutdownGracefully();
        }
    }
}
