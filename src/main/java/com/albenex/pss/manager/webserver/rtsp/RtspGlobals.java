package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;

import io.netty.channel.EventLoopGroup;

import java.util.concurrent.ScheduledExecutorService;

/**
 * What the parts of one RTSP server share: the logic (null when run standalone), the executor for
 * timers and data sources, the fixed credentials (when given they replace the settings' RTSP user
 * and password), and, once the server starts, the worker event loop and the RTP socket factory.
 */
public class RtspGlobals {
    public final Logic logic;
    public final ScheduledExecutorService executor;
    private final String user;
    private final String password;
    private volatile EventLoopGroup workerGroup;
    private volatile RtpSocketFactory rtpSocketFactory;

    public RtspGlobals(Logic logic, ScheduledExecutorService executor, String user, String password) {
        this.logic = logic;
        this.executor = executor;
        this.user = user;
        this.password = password;
    }

    public void setup(EventLoopGroup workerGroup, RtpSocketFactory rtpSocketFactory) {
        this.workerGroup = workerGroup;
        this.rtpSocketFactory = rtpSocketFactory;
    }

    public EventLoopGroup getWorkerGroup() {
        return workerGroup;
    }

    public RtpSocketFactory getRtpSocketFactory() {
        return rtpSocketFactory;
    }

    /** True when clients must give a user and password (Basic authentication). */
    public boolean isAuthRequired() {
        if (user != null) {
            return true;
        }
        if (logic == null) {
            return false;
        }
        Settings.RtspAuthMode mode = logic.getSettings().getRtspAuthMode();
        return mode != null && mode != Settings.RtspAuthMode.NONE;
    }

    /** Checks a client's user and password against the fixed credentials or the RTSP settings. */
    public boolean checkCredentials(String clientUser, String clientPassword) {
        String u = user;
        String p = password;
        if (u == null && logic != null) {
            u = logic.getSettings().getRtspServerUser();
            p = logic.getSettings().getRtspServerPass();
        }
        if (u == null || p == null || clientUser == null || clientPassword == null) {
            return false;
        }
        return java.security.MessageDigest.isEqual(u.getBytes(java.nio.charset.StandardCharsets.UTF_8), clientUser.getBytes(java.nio.charset.StandardCharsets.UTF_8))
            & java.security.MessageDigest.isEqual(p.getBytes(java.nio.charset.StandardCharsets.UTF_8), clientPassword.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
