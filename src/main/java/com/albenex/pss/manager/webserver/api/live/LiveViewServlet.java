/*
 * Accepts live-view WebSocket upgrades and picks a socket handler from the request path: device
 * streams, operator (user) streams, or an incoming albenex-stream connection. configure installs a
 * creator that first checks whether the request's allowed address functions fit the path. The
 * creator then resolves the target, checks the visit's permissions, and builds a
 * LiveViewAvStreamWebSocket with an audit handler through getStream. A disallowed function gets
 * 404, and malformed paths get 503, or 400 for a non-numeric user id. A missing target or
 * permission returns no socket, and the Logic instance is fetched lazily from the servlet context
 * and cached.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.avstream.SimpleLiveViewAvStream;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.AvStreamBackChannelGroup;
import com.albenex.pss.manager.logic.device.stream.LiveStreamManager;
import com.albenex.pss.manager.logic.device.stream.StreamAllowedActions;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;

public class LiveViewServlet extends JettyWebSocketServlet {
    /**
     * First path segment marking an incoming stream connection; such paths need the DEVICE address
     * function instead of WEB.
     */
    private static final String ALBENEX_STREAM = "albenex-stream";

    private static final Log LOG = Log.makeLog();
    private static final long serialVersionUID = -1310639407167938558L;

    /**
     * Transient, so it is not serialized with the servlet; getLogic fills it on first use.
     */
    private transient Logic logic;

    /**
     * MSE is chosen only when the request carries a non-empty codec parameter and the init
     * settings enable the MSE player; the client's codec string is used in that case, otherwise a
     * fixed fallback string.
     */
    public static LiveViewPlayerCapabilities getPlayerCapabilities(final HttpServletRequest request,
                                                                      final Logic      logic) {
        final String codecString = request.getParameter("codec");
        final boolean msePlayer = !StringUtil.isEmpty(codecString) && logic.getInitSettings().useMsePlayer();
        return new LiveViewPlayerCapabilities(msePlayer, msePlayer ? codecString : "avc1.420016");
    }

    @Override
    public void configure(final JettyWebSocketServletFactory factory) {
        // Sockets idle for 5 seconds time out, and both the output buffer and the largest binary
        // message are capped at 1,000,000 bytes.
        factory.setIdleTimeout(Duration.ofMillis(5000L));
        factory.setOutputBufferSize(1000000);
        factory.setMaxBinaryMessageSize(1000000);
        factory.setCreator(new JettyWebSocketCreator() {

            @Override
            public Object createWebSocket(final JettyServerUpgradeRequest  request,
                                          final JettyServerUpgradeResponse resp) {

                final HttpServletRequest httpRequest = request.getHttpServletRequest();
                final String path = httpRequest.getPathInfo();
                // Path info begins with '/', so bits[0] is empty and the route name is bits[1];
                // for example /user/42/video splits into 4 parts.
                final String[] bits = path.split("/");

                // The address function check runs before any lookup, and a rejected request has
                // already received its 404.
                if (maybeRejectBasedOnFunction(bits, httpRequest, resp)) {
                    return null;
                }

                // Negotiate no websocket extensions
                resp.setExtensions(Collections.emptyList());

                final Logic logic = getLogic();
                // Capabilities come from the codec query parameter and apply to whichever route
                // matches below.
                final LiveViewPlayerCapabilities playerCapabilities = getPlayerCapabilities(httpRequest, logic);
                try {
                    if (bits.length >= 2) {
                        switch (bits[1]) {
                            case "device":
                                // Expects /device/<id>/<segment>/<video|audio>; the third segment
                                // is not read.
                                if (bits.length == 5) {
                                    final String didPathElement = bits[2];
                                    final String streamTypePathElement = bits[4];
                                    // The device id has already been URL-decoded by the container
                                    // as part of the path info, so it is used as is.
                                    final String did = didPathElement;
                                    final DeviceController dc = logic.deviceLogic().findDeviceController(did);
                                    // An unknown device or a missing permission returns no socket
                                    // without sending an error status, unlike the bad-path cases
                                    // that end in 503.
                                    if (dc == null) {
                                        LOG.info("No device found");
                                        return null;
                                    }

                                    final PssVisit visit = PssVisit.get(httpRequest, true, false);
                                    if ((visit == null) || !new DeviceAllowedActions(dc, visit).allowViewLiveNowOrEver()) {
                                        LOG.trace("No permission to view device live");
                                        return null;
                                    }

                                    // null for any stream type other than video or audio, which
                                    // falls through to the 503 below, as does an absent device
                                    // stream.
                                    final Boolean video = decodeVideo(streamTypePathElement);
                                    if (video != null) {
                                        final LiveStreamManager liveStreamManager = logic.deviceLogic().getLiveStreamManager();
                                        final LiveViewAvStream stream = liveStreamManager.getDeviceLiveViewStream(did, visit, StreamAllowedActions.StreamType.LIVEVIEW);
                                        if (stream != null) {
                                            final AuditSession auditSession = AuditSession.from(visit.getAuditEntryUser(), httpRequest);
                                            // Only audio sessions get the device back channel
                                            // group; video sessions pass null.
                                            final AvStreamBackChannelGroup backChannelGroup = video ? null
                                                                                                    : liveStreamManager.getDeviceBackChannelStreamGroup(did);
                                            final LiveViewAvStreamContext streamContext = new LiveViewAvStreamContext(liveStreamManager.getExecutor(),
                                                    logic.getCodecManager(), stream, backChannelGroup);
                                            // The description labels the audit handler so device
                                            // sessions can be told apart from user sessions.
                                            return getStream(path, streamContext, video, playerCapabilities, "Device", auditSession);
                                        }
                                    }
                                }
                                break;

                            case "user":
                                // Expects /user/<numeric id>/<video|audio>; a non-numeric id
                                // throws NumberFormatException, which the catch answers with 400.
                                if (bits.length == 4) {
                                    final String userIdPathElement = bits[2];
                                    final String streamTypePathElement = bits[3];
                                    final long userId = Long.parseLong(userIdPathElement);
                                    final PssUserOrGroup operator = logic.userAndGroupLogic().getPssUser(userId);
                                    if (operator == null) {
                                        LOG.info("No user found");
                                        return null;
                                    }

                                    final PssVisit visit = PssVisit.get(httpRequest, true, false);
                                    // Any one of the three live-view permissions passes this
                                    // check; no per-user check happens here, and the visit is
                                    // passed on to getOperatorStream.
                                    if ((visit == null) || !(visit.hasPermission(PssPermission.RECORDER_VIEW_LIVE_ALL) ||
                                                             visit.hasPermission(PssPermission.RECORDER_VIEW_LIVE_OWNED) ||
                                                             visit.hasPermission(PssPermission.RECORDER_VIEW_LIVE_SUPERVISED))) {
                                        LOG.trace("No permission to view user live");
                                        return null;
                                    }

                                    final Boolean video = decodeVideo(streamTypePathElement);
                                    if (video != null) {
                                        final LiveViewAvStream stream = new SimpleLiveViewAvStream(
                                                logic.deviceLogic().getLiveStreamManager().getOperatorStream(userId, visit, StreamAllowedActions.StreamType.LIVEVIEW));
                                        final AuditSession auditSession = AuditSession.from(visit.getAuditEntryUser(), httpRequest);
                                        // User streams get no executor, codec manager or back
                                        // channel, unlike device streams.
                                        final LiveViewAvStreamContext streamContext = new LiveViewAvStreamContext(null, null, stream, null);
                                        return getStream(path, streamContext, video, playerCapabilities, "User", auditSession);
                                    }
                                }
                                break;

                            case ALBENEX_STREAM:
                                if (bits.length == 3) {
                                    final String idPathElement = bits[2];
                                    // The result of acceptAlbenexStream becomes the socket handler.
                                    // A wrong part count falls through to default and then reaches
                                    // the 503 below.
                                    return logic.deviceLogic().getLiveStreamManager().acceptAlbenexStream(idPathElement);
                                }

                            default:
                                break;
                        }
                    }

                    // Reached by every route that did not return: an unknown first segment, a
                    // wrong part count, an unknown stream type or an absent device stream.
                    handleError(resp, path, 503, "Invalid path format");
                } catch (final NumberFormatException e) {
                    handleError(resp, path, 400, "Invalid path format");
                }

                return null;
            }

            // Three-way result: true for video, false for audio, null for anything else, which
            // callers treat as an invalid path.
            private Boolean decodeVideo(final String streamTypePathElement) {
                switch (streamTypePathElement) {
                    case "video":
                        return true;
                    case "audio":
                        return false;
                    default:
                        return null;
                }
            }
        });
    }

    /**
     * Rejects with 404 any request whose path needs an address function that is not allowed for the request:
     * '/albenex-stream/...' needs the DEVICE function, any other path needs the WEB function.
     * @param pathBits the parts of the request path
     * @param httpRequest the HttpServletRequest
     * @param resp the JettyServerUpgradeResponse
     * @return true if the request was rejected, otherwise false
     */
    protected boolean maybeRejectBasedOnFunction(final String[] pathBits,
                                                 final HttpServletRequest httpRequest,
                                                 final JettyServerUpgradeResponse resp) {
        final WebServerConfig.AddressFunction requiredFunction;
        if ((pathBits.length >= 2) && pathBits[1].equals(ALBENEX_STREAM)) {
            requiredFunction = WebServerConfig.AddressFunction.DEVICE;
        } else {
            requiredFunction = WebServerConfig.AddressFunction.WEB;
        }
        // The allowed functions are derived from the request by PssWebUtil; the 404 is sent with
        // an empty message.
        if (!PssWebUtil.getAllowedFunctions(httpRequest).contains(requiredFunction)) {
            try {
                resp.sendError(404, "");
            } catch (final IOException ignore) {
                // we also bail in this case...
            }
            // Returns true even when sending the 404 failed, so the upgrade is still refused.
            return true;
        }
        return false;
    }

    private void handleError(final JettyServerUpgradeResponse resp,
                             final String path,
                             final int statusCode,
                             final String message) {
        // The rejection is logged whether or not sending the status succeeded.
        try {
            resp.sendError(statusCode, message);
        } catch (final IOException e) {
            LOG.info("Rejected liveView WS for path %s", path);
        }
        LOG.info("Rejected liveView WS for path %s", path);
    }

    private LiveViewAvStreamWebSocket getStream(final String path,
                                                final LiveViewAvStreamContext streamContext,
                                                final Boolean  video,
                                                final LiveViewPlayerCapabilities playerCapabilities,
                                                final String description,
                                                final AuditSession auditSession) {
        // Reads the logic field directly, so it relies on createWebSocket having called getLogic
        // before routing; the audit handler gets the same stream context as the socket.
        return new LiveViewAvStreamWebSocket(path,
                streamContext,
                video,
                this.logic.getInitSettings().getLiveViewAvSettings(),
                playerCapabilities,
                new LiveViewAuditHandler(this.logic, streamContext, auditSession, description));
    }

    private Logic getLogic() {
        if (this.logic == null) {
            // Looked up under the context attribute PssResource-Logic; a null result is not
            // cached, so the lookup repeats until the attribute is present.
            this.logic = (Logic)getServletContext().getAttribute("PssResource-Logic");
        }

        return this.logic;
    }
}
