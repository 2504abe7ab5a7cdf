/*
 * Drives a camera's pan, tilt, zoom and presets over HTTP GET requests to two CGI paths, turning
 * the base class's per-feature requested speeds into continuous move commands. Every request goes
 * through get, which resolves the path and query against the base device URI, sends it with the
 * inherited auth, and hands its callback a Properties parsed from a 2xx body, or null otherwise.
 * Move callbacks take the shared move lock, record the value that was sent and call
 * finishedExecutingMoveCommand, which may start the next pending command.
 */
package com.albenex.pss.ivr.input.ptz;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.input.LocalVideoInputAuth;
import com.albenex.pss.ivr.util.NettyHttpClient;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

public class AxisPtzController extends BasePtzController {
    private static final Log LOG = Log.makeLog();
    private static final String PTZ_PATH = "/axis-cgi/com/ptz.cgi";
    private static final String PTZCONFIG_PATH = "/axis-cgi/com/ptzconfig.cgi";
    
    private NettyHttpClient client;
    private URI baseDeviceUri;
    private FeatureState pan;
    private FeatureState tilt;
    private FeatureState zoom;

    public AxisPtzController(EventLoopGroup executor, URI baseDeviceUri, IvrPlatformConfigDto.Ptz ptz) {
        super(executor);
        this.baseDeviceUri = baseDeviceUri;
        client = new NettyHttpClient(executor);
        pan = registerFeature(new FeatureState(PtzFeature.PAN, ptz.pan));
        tilt = registerFeature(new FeatureState(PtzFeature.TILT, ptz.tilt));
        zoom = registerFeature(new FeatureState(PtzFeature.ZOOM, ptz.zoom));
    }

    @Override
    protected boolean supportsPresets() {
        return true;
    }

    @Override
    protected boolean doExecuteMoveCommands() {
        // Pan and tilt travel in one command, so a change to either resends both values; zoom is
        // considered only once pan and tilt are settled, which keeps a single command in flight at
        // a time.
        if (pan.shouldSend() || tilt.shouldSend()) {
            // Values are captured before the asynchronous call so the callback records what was
            // actually sent: if pan 50 is sent and the user asks for 0 before the reply, sent(50)
            // leaves inProgress at 50, shouldSend stays true and the 0 goes out next.
            int panValue = pan.requested;
            int tiltValue = tilt.requested;
            get(PTZ_PATH, "continuouspantiltmove=" + panValue + "," + tiltValue,
                    p -> {
                        // The reply arrives on a client thread, so the same lock as move and
                        // applyMoves guards the feature state.
                        synchronized (moveSynchronization()) {
                            // A null result means failure; inProgress is then left unchanged and
                            // the base class schedules a retry.
                            pan.sent(panValue, p != null);
                            tilt.sent(tiltValue, p != null);
                            finishedExecutingMoveCommand(p != null);
                        }
                    });
            // Returning true tells the base class a command is in flight, so no other is started
            // until finishedExecutingMoveCommand runs.
            return true;
        } else if (zoom.shouldSend()) {
            int zoomValue = zoom.requested;
            get(PTZ_PATH, "continuouszoommove=" + zoomValue,
                    p -> {
                        synchronized (moveSynchronization()) {
                            zoom.sent(zoomValue, p != null);
                            finishedExecutingMoveCommand(p != null);
                        }
                    });
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void getPresets(Consumer<List<String>> presetReceiver) {
        get(PTZ_PATH, "query=presetposcam", props -> {
            ArrayList<String> presets = new ArrayList<String>();
            if (props != null) {
                props.forEach((key, value) -> {
                    // Only entries whose key starts with presetposno are kept, and their values
                    // are the preset names; list order follows the Properties iteration, not the
                    // key numbering.
                    if (((String) key).startsWith("presetposno")) {
                        presets.add((String) value);
                    }
                });
            }
            // The receiver is always called; a failed request yields an empty list rather than
            // null.
            presetReceiver.accept(presets);
        });
    }

    /**
     * The response is ignored, so there is no signal when the move finishes or fails.
     */
    @Override
    public void gotoPreset(String preset) {
        get(PTZ_PATH, "gotoserverpresetname=" + encoderURIcomponent(preset) + "&speed=100", r -> {
        });
    }

    /**
     * onComplete runs whether the request succeeded or not, because the callback ignores its
     * argument.
     */
    @Override
    public void createPresetFromCurrentPosition(String name, Runnable onComplete) {
        get(PTZCONFIG_PATH, "setserverpresetname=" + encoderURIcomponent(name),
                props -> onComplete.run());
    }

    @Override
    public void removePreset(String preset, Runnable onComplete) {
        get(PTZCONFIG_PATH, "removeserverpresetname=" + encoderURIcomponent(preset),
                (props) -> onComplete.run());
    }

    /**
     * Form-style encoding turns spaces into '+', so "my preset" is sent as "my+preset".
     */
    private String encoderURIcomponent(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    private void get(String path, String query, Consumer<Properties> propertiesReceiver) {
        URI uri = queryUri(path, query);
        LOG.info("Sending command %s", uri);
        client.get(uri, auth, r -> {
            // Only 2xx statuses are parsed; anything else falls through to the null result.
            if (r.status().code() >= 200 && r.status().code() <= 299) {
                Properties p = new Properties();
                try {
                    LOG.info("Response: %s", r.content().toString(StandardCharsets.US_ASCII));
                    if (r.content() != null)
                        p.load(new ByteBufInputStream(r.content()));
                    // Returning here skips the null delivery below, so a successful parse is
                    // reported exactly once.
                    propertiesReceiver.accept(p);
                    return;
                } catch (Exception e) {
                    // A parse failure also falls through to the null result.
                    LOG.error(e, "Failed to parse Axis response");
                }
            } else {
                LOG.info("Request %s failed: %s", query, r.status());
            }
            // Non-2xx and unparseable replies both arrive as null, which is why callers test p !=
            // null for success.
            propertiesReceiver.accept(null);
        });
    }

    private URI queryUri(String path, String query) {
        try {
            // The query is already percent-encoded, so it is parsed as-is rather than quoted again.
            // Resolving against the base keeps its scheme, host and port.
            return baseDeviceUri.resolve(new URI(path + "?" + query));
        } catch (URISyntaxException e) {
            throw new Error(e);
        }
    }
    
    /**
     * Manual exercise against a real camera, at the base URI of the first argument if given. The preset part needs
     * at least two existing presets.
     */
    public static void main(String[] args) {
        NioEventLoopGroup workerGroup = null;
        try {
            workerGroup = new NioEventLoopGroup();
            // The first argument, when present, replaces the default base URI.
            AxisPtzController controller = new AxisPtzController(workerGroup, new URI(args.length > 0 ? args[0] : "http://192.168.3.95/"), new IvrPlatformConfigDto.Ptz());
            controller.setAuth(new LocalVideoInputAuth("root", "root"));
            LOG.info("Pan right");
            controller.move(PtzFeature.PAN, 1);
            // The 5 s auto-stop never fires here, because the opposite move requested 3 s later
            // replaces it.
            controller.applyMoves(5000);
            Thread.sleep(3000);
            LOG.info("Pan left");
            controller.move(PtzFeature.PAN, -1);
            controller.applyMoves(5000);
            Thread.sleep(3000);
            // This stop is only queued; it goes out with the next applyMoves, which sends pan 0
            // and tilt 100 in one combined command.
            controller.move(PtzFeature.PAN, 0);

            LOG.info("Tilt up");
            controller.move(PtzFeature.TILT, 1);
            controller.applyMoves(5000);
            Thread.sleep(3000);
            LOG.info("Tilt down");
            controller.move(PtzFeature.TILT, -1);
            controller.applyMoves(5000);
            Thread.sleep(3000);
            controller.move(PtzFeature.TILT, 0);

            LOG.info("Zoom in");
            controller.move(PtzFeature.ZOOM, 1);
            controller.applyMoves(5000);
            Thread.sleep(3000);
            LOG.info("Zoom out");
            controller.move(PtzFeature.ZOOM, -1);
            controller.applyMoves(5000);
            Thread.sleep(3000);

            LOG.info("Accelerate right");
            // At a feature speed of 100, each step raises the pan value by about 10, from 10 up to
            // 100.
            for (double speed = 0.1; speed <= 1.0; speed += 0.1) {
                controller.move(PtzFeature.PAN, speed);
                controller.applyMoves(5000);
                Thread.sleep(300);
            }

            LOG.info("Pan&tilt&zoom - auto stop afterfor 1 second");
            controller.move(PtzFeature.ZOOM, 1);
            controller.move(PtzFeature.PAN, 1);
            controller.move(PtzFeature.TILT, 0.2);
            // Pan and tilt go out first and zoom after their reply; each feature's auto-stop is
            // scheduled from its own successful reply.
            controller.applyMoves(1000);
            Thread.sleep(3000);
            LOG.info("Pan&tilt&zoom for 1 second done");

            // Waits up to 5 s; a timeout gives null, while a failed request gives an empty list
            // that the size check below rejects.
            List<String> presets = controller.getPresetsSync();
            if (presets == null) {
                throw new Exception("Failed to load presets");
            } else if (presets.size() < 2) {
                throw new Exception("Demo requires two existing presets");
            }
    
            LOG.info("Presets: %s %s", presets.size(), StringUtil.cList(presets));
            LOG.info("Goto preset: %s", presets.get(0));
            controller.gotoPreset(presets.get(0));
            Thread.sleep(5000);
            LOG.info("Creating preset...");
            String preset = "my preset";
            // The name is sent encoded; the half-second sleep stands in for waiting on the empty
            // completion callback.
            controller.createPresetFromCurrentPosition(preset, () -> {
            });
            Thread.sleep(500);
            LOG.info("Created preset %s", preset);
            LOG.info("Goto preset: %s", presets.get(1));
            controller.gotoPreset(presets.get(1));
            Thread.sleep(5000);
            LOG.info("Return to preset: %s", preset);
            controller.gotoPreset(preset);
            Thread.sleep(3000);
            LOG.info("Deleting preset %s...", preset);
            controller.removePreset(preset, () -> LOG.info("Preset deleted"));
            Thread.sleep(2000);
            
        } catch (Throwable t) {
            LOG.error(t, "Error in AxisApiClient test");
        } finally {
            LOG.info("Stopped");
            // Shuts down the group shared by the HTTP client and the scheduled auto-stop tasks.
            workerGroup.shutdownGracefully();
        }
    }
}
