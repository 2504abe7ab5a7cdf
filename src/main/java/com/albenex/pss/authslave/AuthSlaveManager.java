/*
 * Owns the pss_auth child process and the socket to it. getSlaveSocket lazily starts the process
 * on a random localhost port, waits for it to connect and checks its hello token.
 * getWindowsIdentity then sends one request and reads one response over that socket; any IO
 * failure kills the process and refuses calls for RETRY_MS. The methods that touch socket and
 * process are synchronized, so one exchange is in flight at a time. After shutdown no new process
 * is started.
 */
package com.albenex.pss.authslave;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class AuthSlaveManager {

    private static final Log LOG = Log.makeLog();
    /**
     * Divided by the 100 ms accept timeout, this gives up to 300 accept attempts.
     */
    private static final int MAX_STARTUP_TIME_MS = 30 * 1000;
    private static final long RETRY_MS = 1000;
    private boolean shutdown;
    private AuthSlaveSocket socket;
    private ProcessUtils.BackgroundProcess process;
    /**
     * Starts just over RETRY_MS in the past so the first getWindowsIdentity call is not refused.
     */
    private long lastFailTime = System.currentTimeMillis() - RETRY_MS - 1;
    /**
     * Applied to the accepted socket, so a child that stops answering makes readMessage throw and
     * takes the failure path.
     */
    private int readTimeoutMs;

    public AuthSlaveManager(InitSettings initSettings) {
        this.readTimeoutMs = initSettings.getAuthSlaveReadTimeoutSecs() * 1000;
    }

    /**
     * Chance to connect to the slave prior to authentication being needed, just to avoid startup delay
     */
    public synchronized void preConnect() {
        if (OsUtil.isWaffleAuthSupported()) {
            try {
                // A failure here is only logged; getSlaveSocket has already cleared socket and
                // process, so the next call tries a fresh start.
                getSlaveSocket();
            } catch (IOException e) {
                LOG.error("pss_auth socket preconnect failed");
            }
        }
    }

    /**
     * Copies the slave's headers on every outcome, challenges included. It returns normally only
     * when fqn is set, and otherwise throws a 401, also for a null response.
     */
    public void updateAuthCredentialsResponse(AuthSlaveResponseDto response, HttpServletResponse httpResponse) {
        if (response != null) {
            if (response.responseHeaders != null) {
                // copy response headers from slave auth response into browser response
                response.responseHeaders.entrySet().forEach(e ->
                        e.getValue().forEach(v -> httpResponse.addHeader(e.getKey(), v)));
            }
            if (response.fqn != null) {
                return;
            }
        }
        throw new WebApplicationException(
                Response.status(Response.Status.UNAUTHORIZED).build());
    }

    /**
     * Get a windows identity to proxy to the client, for a browser authentication request
     * @param request HTTP type and authentication details
     */
    public synchronized AuthSlaveResponseDto getWindowsIdentity(AuthSlaveRequestDto request) {
        // refuse straight away if the last attempt failed within RETRY_MS
        long now = System.currentTimeMillis();
        // Refuses only while 0 <= now - lastFailTime < RETRY_MS. For example, a failure at t=5000
        // refuses calls from 5000 to 5999, while a negative difference from a clock moving
        // backwards is not refused.
        if (now - lastFailTime - RETRY_MS < 0 && now - lastFailTime >= 0) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        try {
            AuthSlaveSocket s = getSlaveSocket();
            // Null only after shutdown, since getSlaveSocket otherwise returns a socket or throws.
            if (s == null) {
                throw new WebApplicationException(Response.Status.UNAUTHORIZED);
            }
            s.sendMessage(request);
            AuthSlaveResponseDto result = s.readMessage(AuthSlaveResponseDto.class);
            // Null means the child closed the stream; raising IOException sends it through the
            // teardown below.
            if (result == null) {
                throw new IOException("pss_auth unexpected socket close");
            }
            return result;
        } catch (IOException e) {
            // Discarding the process here means the next call after RETRY_MS starts a new child.
            closeSocketAndKillProcess(true);
            LOG.error(e, "pss_auth socket closed - login failed");
            lastFailTime = System.currentTimeMillis();
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
    }

    private AuthSlaveSocket getSlaveSocket() throws IOException {
        if (socket == null && !shutdown) {
            if (!OsUtil.isWaffleAuthSupported()) {
                throw new IOException(
                        "Passthrough authentication not supported on this platform");
            }
            // allocate a random port and random signature to avoid being connected to by another app
            try (ServerSocket ss = new ServerSocket(0, 1, Hostname.LOCALHOST_ADDRESS)) {
                String expectedAuth = StringUtil.generateSignature(8);
                int acceptTimeout = 100; // ms
                ss.setSoTimeout(acceptTimeout);
                int listenPort = ss.getLocalPort();
                String app = OsUtil.getExternalAppPath("pss_auth");
                File cwd = new File(app).getAbsoluteFile().getParentFile();
                LOG.info("Start %s in %s with port %s", app, cwd, listenPort);
                // Address, port and token are passed in the order AuthSlave.main reads args[0],
                // args[1] and args[2].
                ProcessCommand command = ProcessCommand.withArgs(app, "127.0.0.1", "" + listenPort, expectedAuth).setDescription("pss_auth");
                command.setWorkingDir(cwd);
                process = ProcessUtils.execBackground(command, null, null);
                Socket s = null;
                // Stops at the first accepted connection. Each 100 ms timeout checks that the
                // child is still alive, so a crashed child fails at once rather than after the
                // full 30 seconds.
                for (int i = 0; s == null && i < MAX_STARTUP_TIME_MS / acceptTimeout; i++) {
                    try {
                        s = ss.accept();
                    } catch (SocketTimeoutException e) {
                        if (!process.isAlive()) {
                            throw new IOException("Process exited before connecting");
                        }
                    }
                }
                if (s == null) {
                    throw new IOException("pss_auth failed to connect within " + MAX_STARTUP_TIME_MS + "ms");
                }
                // A setting of 0 seconds gives 0, which Socket treats as no read timeout.
                s.setSoTimeout(readTimeoutMs);
                socket = new AuthSlaveSocket(s);
                LOG.info("Socket connected");

                // socket is assigned before the hello is checked, so a missing or wrong token is
                // cleaned up by the catch below.
                AuthSlaveHelloDto hello = socket.readMessage(AuthSlaveHelloDto.class);
                if (hello == null) {
                    throw new IOException("pss_auth closed socket before auth received");
                }
                if (!StringUtil.areEqual(hello.authToken, expectedAuth)) {
                    throw new IOException("Bad auth from pss_auth");
                }
                LOG.info("Connected to pss_auth");
            } catch (IOException e) {
                closeSocketAndKillProcess(true);
                throw e;
            }
        }
        return socket;
    }

    private void closeSocketAndKillProcess(boolean allowTimeForExceptionLogging) {
        // The field is cleared before closing, so a later getSlaveSocket sees null and starts
        // again.
        AuthSlaveSocket socket = this.socket;
        if (socket != null) {
            this.socket = null;
            socket.close();
        }
        if (this.process != null) {
            if (allowTimeForExceptionLogging) {
                // allow some time to log the exception
                try {
                    // A short pause lets the child log its side of the failure before it is
                    // forcibly destroyed; an interrupt just skips the wait.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            this.process.destroyForcibly();
            this.process = null;
        }
    }

    public synchronized void shutdown() {
        // getSlaveSocket checks this flag, so no process is started after shutdown.
        shutdown = true;
        closeSocketAndKillProcess(false);
    }
}
