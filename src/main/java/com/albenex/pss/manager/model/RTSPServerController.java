package com.albenex.pss.manager.model;

import java.util.concurrent.ScheduledExecutorService;

import com.albenex.pss.manager.webserver.WebserverException;
import com.albenex.pss.manager.webserver.rtsp.RtspEndpointResolver;
import com.albenex.pss.manager.webserver.rtsp.RtspGlobals;
import com.albenex.pss.manager.webserver.rtsp.RtspServer;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;

/**
 * Runs the RTSP server of the manager (webserver/rtsp/RtspServer) while the RTSP server is enabled and licensed:
 * on the port of the settings (the init settings' rtsp.server.port when none is set). The globals are built as
 * RtspServer.main builds them, with the logic; the endpoint resolver is the logic's
 * (RtspEndpointResolver.forLogic).
 */
public class RTSPServerController {
	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private RtspServer server;
	private ScheduledExecutorService executor;

	public RTSPServerController(Logic logic) {
		this.logic = logic;
	}

	public synchronized void initialise() throws WebserverException {
		if (!logic.getSettings().isRtspServerEnabledAndLicensed()) {
			LOG.info("RTSP server not enabled or not licensed");
			return;
		}
		int port = logic.getSettings().get().getRtspServerPort();
		if (port <= 0) {
			port = logic.getInitSettings().getDefaultRtspServerPort();
		}
		executor = PssThreadUtil.newTimeoutExecutor("rtsp-server");
		RtspServer rtspServer = new RtspServer(port, new RtspGlobals(logic, executor, null, null),
				RtspEndpointResolver.forLogic(logic));
		try {
			rtspServer.start();
		} catch (Exception e) {
			rtspServer.shutdown();
			executor.shutdownNow();
			executor = null;
			throw new WebserverException("Failed to start the RTSP server on port " + port, e);
		}
		server = rtspServer;
	}

	public synchronized void shutdown() {
		if (server != null) {
			server.shutdown();
			server = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}
}
