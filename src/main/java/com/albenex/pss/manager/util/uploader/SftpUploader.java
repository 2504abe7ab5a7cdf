/*
 * Uploads files over SFTP with JSch, keeping one session and one sftp channel open between
 * uploads. startup opens them and starts a watchdog that checks once a second whether the channel
 * or session has dropped and reopens them if so; shutdown stops the watchdog and disconnects.
 * upload reopens the session when the channel is down, creates each missing directory on the
 * target path and then puts the file, reporting through the callbacks. Session and channel are
 * shared between callers and the watchdog thread, and every method that assigns them is
 * synchronized on the instance.
 */
package com.albenex.pss.manager.util.uploader;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.WatchdogProcess;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class SftpUploader implements Uploader {
    private static final Log LOG = Log.makeLog();

    private final String username;
    private final Supplier<String> password;
    private final String host;
    private final int port;

    /**
     * Null until a watchdog is first started, true while it should run; shutdown sets it to false,
     * which is the watchdog's stop condition.
     */
    private AtomicBoolean keepSessionAlive;

    private Session session;
    private ChannelSftp channel;
    private WatchdogProcess process;

    private SftpProgressMonitor monitor;
    /**
     * Only the one factory can create an instance, and it sets this to true; password login with
     * host key checking off is the only path openSessionAndChannel supports.
     */
    private boolean disableStrictHostKeyChecking = false;

    private SftpUploader(String username,
                         Supplier<String> password,
                         String host,
                         int port) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        // Starts with a no-op monitor until setProgressMonitor replaces it.
        this.monitor = nullProgressMonitor();
    }

    public static SftpUploader withUsernamePasswordOnly(String username,
                                                        Supplier<String> password,
                                                        String host,
                                                        int port) {
        SftpUploader uploader = new SftpUploader(username, password, host, port);
        uploader.disableStrictHostKeyChecking = true;
        return uploader;
    }

    SftpUploader setProgressMonitor(SftpProgressMonitor monitor) {
        this.monitor = monitor;
        return this;
    }

    @Override
    public boolean startup() {
        return startSession(true);
    }

    /**
     * Returns true without side effects when session and channel are already connected, and false
     * only when opening them throws. A watchdog is started only when asked and none is live, so
     * repeated calls never start a second; the JSch instance is shared with that watchdog for
     * reopening.
     */
    synchronized boolean startSession(boolean startWatchdog) {
        if (!alreadySetupSessionAndChannel()) {
            JSch jSch = new JSch();
            try {
                openSessionAndChannel(jSch);
                if (startWatchdog && (keepSessionAlive == null || !keepSessionAlive.get())) {
                    keepSessionAlive = new AtomicBoolean(true);
                    process = watchdogFor(jSch);
                    process.startWatchdog();
                }
            } catch (JSchException e) {
                LOG.error(e, "Failed to kickoff session");
                return false;
            }
        }
        return true;
    }

    private boolean alreadySetupSessionAndChannel() {
        return session != null && session.isConnected() &&
               channel != null && channel.isConnected();
    }

    private synchronized void openSessionAndChannel(JSch jSch) throws JSchException {
        try {
            // A session that is still connected is reused and only the channel is reopened.
            if (session == null || !session.isConnected()) {
                session = jSch.getSession(this.username, this.host, this.port);
                if (disableStrictHostKeyChecking) {
                    session.setConfig("StrictHostKeyChecking", "no");
                    // The password is fetched again at each new session.
                    session.setPassword(password.get());
                } else {
                    throw new RuntimeException("Unsupported config at present");
                }
                session.connect();
            }
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();

        } catch (JSchException e) {
            // Both session and channel are dropped before rethrowing, so the next attempt rebuilds
            // everything from scratch.
            LOG.error(e, "Issue opening session, shutting down in preparation for a retry");
            doDisconnect();
            throw e;
        }
    }

    private WatchdogProcess watchdogFor(JSch jSch) {
        // Reopens when the channel is closed or disconnected or the session is down, checks every
        // second on its own single thread, and stops once keepSessionAlive is false.
        WatchdogProcess.WatchdogParams watchdogParams = new WatchdogProcess.WatchdogParams(() -> channel.isClosed() || !channel.isConnected() || !session.isConnected(),
                                                                                           tryAndReopen(jSch),
                                                                                           () -> !keepSessionAlive.get(),
                                                                                           Executors.newSingleThreadScheduledExecutor(),
                                                                                           Duration.ofSeconds(1L),
                                                                                           "sftp");
        return new WatchdogProcess(watchdogParams);
    }

    private Runnable tryAndReopen(JSch jSch) {
        // Reopen errors are logged and both connections dropped instead of being thrown into the
        // watchdog.
        return () -> {
            try {
                openSessionAndChannel(jSch);
            } catch (JSchException e) {
                LOG.error("Failed to re-open channel, will disconnect then retry");
                doDisconnect();
            }
        };
    }

    @Override
    public synchronized void upload(File toUpload,
                       String name,
                       String dir,
                       Runnable onSuccess,
                       Consumer<UiBundle.MessageFormatArgs> onFailure) {
        // Makes the path absolute, e.g. "out" becomes "/out".
        String targetDirectory = dir.startsWith("/") ? dir : "/" + dir;
        // A missing local file and a channel that cannot be reopened both produce the same
        // cannot-access-dir message.
        if (fileFoundNotToExist(toUpload) ||
            cannotOpenChannel()) {
            onFailure.accept(UiBundle.Key.ImageAnalysisErrorCannotAccessDir.addArgs(targetDirectory));

        } else {
            try {
                makeDirIfNotExists(targetDirectory);

                try (FileInputStream in = new FileInputStream(toUpload)) {
                    channel.put(in,
                                String.join("/", targetDirectory, StringUtil.isNotEmpty(name) ? name : toUpload.getName()),
                                monitor);
                }

                LOG.info("Uploaded [%s] to [%s]", toUpload.getAbsolutePath(), targetDirectory + "/" + name);

                onSuccess.run();

            } catch (SftpException | IOException e) {
                // The message carries the exception class, its message, and whether session and
                // channel are NULL, CONNECTED or DISCONNECTED.
                UiBundle.MessageFormatArgs errorMsg = UiBundle.Key.ImageAnalysisErrorDuringUpload.addArgs(e.getClass(),
                                                                                                          e.getMessage(),
                                                                                                          session == null ? "NULL" : session.isConnected() ? "CONNECTED" : "DISCONNECTED",
                                                                                                          channel == null ? "NULL" : channel.isConnected() ? "CONNECTED" : "DISCONNECTED");
                onFailure.accept(errorMsg);
            }
        }
    }

    private static boolean fileFoundNotToExist(File toUpload) {
        if (!toUpload.exists()) {
            LOG.error("File does not exist; %s", toUpload);
            return true;
        }
        return false;
    }

    private boolean cannotOpenChannel() {
        // Reopening, with a watchdog, is tried only when the channel is null or disconnected; true
        // means that reopen failed.
        return (channel == null || !channel.isConnected()) && !startSession(true);
    }

    /**
     * Segments are handled in order, each one checked with stat relative to the path built from
     * the earlier segments and created if stat fails. A failed mkdir is only logged; the final
     * stat of the full path decides success and throws SftpException if the directory is still
     * missing.
     */
    private void makeDirIfNotExists(String dir) throws SftpException {
        if (dir.isBlank()) {
            return;
        }
        AtomicReference<String> dirPath = new AtomicReference<>("");

        Arrays.stream(dir.split("/"))
              .sequential()
              .forEach(createSubdirAndMoveOntoNextPathBit(dirPath));

        try {
            channel.stat(dir);

        } catch (SftpException errorBecauseDirIsNotThere) {
            LOG.error("Failed to create dir and subdirs: %s", dir);
            throw errorBecauseDirIsNotThere;
        }
    }

    private Consumer<String> createSubdirAndMoveOntoNextPathBit(AtomicReference<String> dirPath) {
        return subdir -> {
            // root is the path before this segment; dirPath is extended before the cd so that a
            // failure log shows the full path attempted.
            String root = dirPath.get();
            dirPath.set(dirPath.get() + "/" + subdir);

            try {

                channel.cd(root);
                channel.stat(subdir);

            } catch (SftpException errorBecauseDirIsNotThere) {
                LOG.warn("Directory does not exist, creating it (%s)", subdir);

                try {
                    channel.mkdir(subdir);

                } catch (SftpException e) {
                    LOG.error("Failed to create directory(s) " + dirPath.get());
                }
            }
        };
    }

    @Override
    public void shutdown() {
        // getAndSet makes stopWatchdog run at most once even if shutdown is called twice; process
        // is set together with keepSessionAlive, so it exists here.
        if (keepSessionAlive != null && keepSessionAlive.getAndSet(false)) {
            process.stopWatchdog();
        }
        doDisconnect();
    }

    private synchronized void doDisconnect() {
        if (session != null) {
            session.disconnect();
        }
        if (channel != null) {
            channel.disconnect();
        }
        // Clearing both fields makes alreadySetupSessionAndChannel false, so the next startSession
        // builds a new session.
        session = null;
        channel = null;
    }

    static SftpProgressMonitor defaultLogProgressMonitor(final String prefix) {
        return new SftpProgressMonitor() {
            public void init(int operation, String source, String destination, long max) {
                LOG.info("%s -> initialize put from [%s] to [%s]", prefix, source, destination);
            }

            public boolean count(long bytesSoFar) {
                LOG.info("%s -> transferred %s bytes", prefix, bytesSoFar);
                // Returning true lets JSch continue the transfer; false would cancel it.
                return true;
            }

            public void end() {
                LOG.info("%s -> transfer ended or cancelled", prefix);
            }
        };
    }

    /**
     * Default monitor that records nothing and never cancels the transfer.
     */
    static SftpProgressMonitor nullProgressMonitor() {
        return new SftpProgressMonitor() {
            public void init(int operation, String source, String destination, long max) {}

            public boolean count(long bytesSoFar) { return true; }

            public void end() {}
        };
    }
}
