/*
 * GPS source that reads NMEA lines from a TCP socket. It can run a command before each connection
 * attempt, and it reconnects after any failure with a growing delay until shutdown. The current
 * socket is kept in a field so that terminateProcess, called by shutdown, can close it and free a
 * reader blocked in connect or read.
 */
package com.albenex.pss.ivr.gps;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.util.StringUtil;

public class SocketGpsSource extends BaseGpsSource {

    private static final Log LOG = Log.makeLog();

    private static final int DEFAULT_RETRY_DELAY = 5000;

    private static final int MAX_RETRY_DELAY = 20000;

    private Socket socket;
    private String host;
    private int port;
    private String command;

    public SocketGpsSource(String host, int port, String listenCommand, String blockStartEntry, String blockEndEntry) {
        super(blockStartEntry, blockEndEntry, true);
        // A null or whitespace-only host falls back to the local loopback address.
        this.host = StringUtil.isBlank(host) ? "127.0.0.1" : host;
        this.port = port;
        this.command = listenCommand;
    }

    @Override
    protected void terminateProcess() {
        IoUtil.close(socket);
    }

    @Override
    protected void readerThread() {
        int delay = DEFAULT_RETRY_DELAY;
        while (!shouldStop()) {
            if (command != null) {
                LOG.info("Running command for GPS %s", command);
                try {
                    ProcessCommand procCmd = ProcessCommand.splitIntoCmdAndArgs(command);
                    ProcessUtils.execBackground(procCmd);
                    Thread.sleep(1000);
                } catch (Exception e) {
                    LOG.error("Error launching GPS process - connecting anyway");
                }
            }
            boolean connected = false;
            try (Socket s = new Socket()) {
                socket = s;
                // With a five-second read timeout, a silent connection throws and is reopened
                // instead of blocking for good.
                s.setSoTimeout(DEFAULT_RETRY_DELAY);
                s.setTcpNoDelay(true);
                LOG.info("GPS connecting to %s %s", host, port);
                s.connect(new InetSocketAddress(host, port));
                connected = true;

                try (BufferedReader bis = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII))) {
                    String line;
                    // A normal end of stream leaves this loop without an exception, so the next
                    // connection is tried at once with no delay.
                    while ((line = bis.readLine()) != null) {
                        if (StringUtil.isBlank(line)) {
                            continue;
                        }
                        receivedLine(line);
                        // Any received line resets the backoff.
                        delay = DEFAULT_RETRY_DELAY;
                    }
                }
            } catch (Exception e) {
                if (!shouldStop()) {
                    LOG.error(e, "Error %s GPS socket", !connected ? "connecting" : "reading from");
                }

                // The sleep uses the current delay and then raises it, so successive failures wait
                // 5, 10, 15, 20, 20 seconds. An interrupt cuts the sleep short, and the loop then
                // rechecks shouldStop.
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    // ignored
                }
                delay = Math.min(MAX_RETRY_DELAY, delay + DEFAULT_RETRY_DELAY); // increase delay by default retry delay to a maximum of MAX_RETRY_DELAY
            }
        }

    }
}
