/*
 * Uploads a local file to an FTP server through a single FTPClient owned by the instance. Each
 * upload connects if needed, logs in, makes sure the target directory exists by creating missing
 * segments from the root, stores the file in binary mode and logs out; the outcome is reported
 * through onSuccess or through onFailure with a message key. startup only checks that a login
 * succeeds and then disconnects. The client's connection and working directory are shared state,
 * so each step navigates by absolute path rather than relying on where an earlier step left the
 * client.
 */
package com.albenex.pss.manager.util.uploader;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUploader implements Uploader {
    private static final Log LOG = Log.makeLog();

    /**
     * The one client is reused across uploads; a connection is opened lazily in connectIfRequired
     * and closed after each upload.
     */
    private final FTPClient ftp = new FTPClient();
    private final String username;
    /**
     * The password is fetched from the supplier at each login rather than held as a string.
     */
    private final Supplier<String> password;
    private final String host;
    private final int port;

    private FtpUploader(String username,
                        Supplier<String> password,
                        String host,
                        int port,
                        Integer timeout) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        // With a null timeout the client keeps its default connect timeout; otherwise the value is
        // passed to setConnectTimeout, which takes milliseconds.
        if (timeout != null) {
            ftp.setConnectTimeout(timeout);
        }
    }

    static FtpUploader withUsernamePasswordAndTimeout(String username, Supplier<String> password, String host, int port) {
        // Fixed connect timeout of 100 ms.
        return new FtpUploader(username, password, host, port, 100);
    }

    public static FtpUploader withUsernamePassword(String username, Supplier<String> password, String host, int port) {
        return new FtpUploader(username, password, host, port, null);
    }

    @Override
    public void upload(File toUpload, 
                       String name, 
                       String dir,
                       Runnable onSuccess,
                       Consumer<UiBundle.MessageFormatArgs> onFailure) {
        LOG.info("Starting upload %s:%s -> %s/%s", host, port, dir, toUpload);
        boolean loggedIn = connectAndLogin();

        // A failed login still calls disconnect, because the connect may have succeeded before the
        // login failed.
        if (!loggedIn) {
            disconnect();
            onFailure.accept(UiBundle.Key.ImageAnalysisErrorUnableToLoginToHost.addArgs(String.format("%s:%s", host, port),
                                                                                        toUpload.getName(),
                                                                                        name));
        } else {
            // Makes the path absolute, e.g. "images/a" becomes "/images/a", because directory
            // creation starts at "/".
            String uploadDir = dir.startsWith("/") ? dir : "/" + dir;
            if (!directoryExistsOrCreated(uploadDir)) {
                onFailure.accept(UiBundle.Key.ImageAnalysisErrorFailedToCreateDir.addArgs(uploadDir,
                                                                                          toUpload.getName(),
                                                                                          name));
            } else {
                tryDoUpload(toUpload, onSuccess, onFailure, name, uploadDir);
            }

            // Logout runs whether the directory step failed or the upload was attempted.
            logout();
        }
    }

    /**
     * Returns true at once when the path is only slashes or can be entered directly. Otherwise it
     * walks the segments from "/": for "/a/b" the split gives "", "a" and "b", the blank one is
     * skipped, and each other segment is entered, or created and then entered. Any IOException
     * counts as the directory not existing.
     */
    private boolean directoryExistsOrCreated(String dir) {
        try {
            if (noDirSpecifiedOrDirExistsOnRemote(dir)) {
                ftp.changeToParentDirectory();
                return true;
            }

            String[] dirs = dir.split("/");
            ftp.changeWorkingDirectory("/");
            for (String sub: dirs) {
                // The helper returns true only when the segment cannot be entered and then cannot
                // be created or entered after creation, so one bad segment stops the walk.
                if (!sub.isBlank() && cannotCreateAndThenChangeTo(sub)) {
                    return false;
                }
            }
            ftp.changeToParentDirectory();
            return true;

        } catch (IOException e) {
            LOG.error(e, "Error trying to check/create directory %s, assume does not exist", dir);
            return false;
        }
    }

    private boolean noDirSpecifiedOrDirExistsOnRemote(String dir) throws IOException {
        // "", "/" and "//" all count as no directory.
        return dir.replaceAll("/", "").isEmpty() || ftp.changeWorkingDirectory(dir);
    }

    private boolean cannotCreateAndThenChangeTo(String sub) throws IOException {
        return !sub.isBlank() && !ftp.changeWorkingDirectory(sub) && canCreateDirectory(sub);
    }

    private boolean canCreateDirectory(String sub) throws IOException {
        boolean madeDir = ftp.makeDirectory(sub);
        // Returns true on failure: either makeDirectory failed or the new directory could not be
        // entered.
        return !madeDir || !ftp.changeWorkingDirectory(sub);
    }

    private void tryDoUpload(File toUpload,
                             Runnable onSuccess,
                             Consumer<UiBundle.MessageFormatArgs> onFailure,
                             String fileName,
                             String uploadDir) {
        if (doUploadFile(toUpload, fileName, uploadDir)) {
            onSuccess.run();
        } else {
            onFailure.accept(UiBundle.Key.ImageAnalysisErrorFailedToUpload.addArgs(toUpload.getName()));
        }
    }

    private boolean doUploadFile(File file, String fileName, String dir) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // An empty name falls back to the local file's name; the stream is closed by
            // try-with-resources.
            return uploadToDir(StringUtil.isNotEmpty(fileName) ? fileName : file.getName(), dir, inputStream);

        } catch (IOException e) {
            LOG.error(e, "Upload failure for %s to %s:%s%s", file.getName(), host, port, dir);
            return false;
        }
    }

    private boolean uploadToDir(String fileName, String dir, FileInputStream stream) throws IOException {
        // Binary type stops the server from rewriting line endings in the bytes.
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ftp.changeToParentDirectory();
        // The path is absolute, so entering it does not depend on where the directory walk left
        // the client; a false result becomes an upload-failure callback.
        if (!ftp.changeWorkingDirectory(dir)) {
            return false;
        }
        // storeFile returns false on a negative server reply, which is also reported as a failure.
        return ftp.storeFile(fileName, stream);
    }

    @Override
    public boolean startup() {
        return testConnectionByLogin();
    }

    @Override
    public boolean testConnectionByLogin() {
        // The boolean result is ignored; success is judged by the last reply code, which after a
        // login attempt is the login reply.
        connectAndLogin();
        boolean ok = FTPReply.isPositiveCompletion(ftp.getReplyCode());
        if (ok) {
            try {
                ftp.logout();
                disconnect();
            } catch (IOException ignored) {
            }

        } else {
            LOG.warn("Failed to login to %s:%s using specified user \"%s\" credentials", host, port, username);
            disconnect();
        }
        return ok;
    }

    private void connectIfRequired() throws IOException {
        if (!ftp.isConnected()) {
            ftp.connect(host, port);
            int code = ftp.getReplyCode();
            // A negative connect reply disconnects without throwing, so connectAndLogin still goes
            // on to call login.
            if (!FTPReply.isPositiveCompletion(code)) {
                LOG.error("Did not get successful reply code for connect, got %s", code);
                ftp.disconnect();
            }
        }
    }

    private boolean connectAndLogin() {
        try {
            connectIfRequired();
            // Returns the server's login verdict; any IOException from connect or login yields
            // false after closing the connection.
            return ftp.login(username, password.get());

        } catch (IOException e) {
            disconnect();
            LOG.error(e, "Error doing connect/login");
            try {
                ftp.disconnect();

            } catch (IOException ex) {
                LOG.warn("%s during disconnect after failed connect/login", ex.getMessage());
            }
            return false;
        }
    }

    private void logout() {
        try {
            // If logout throws, the disconnect after it is skipped and only a warning is logged.
            ftp.logout();
            ftp.disconnect();

        } catch (IOException e) {
            LOG.warn("%s during logout", e.getMessage());
        }
    }

    private void disconnect() {
        if (ftp.isConnected()) {
            try {
                ftp.disconnect();

            } catch (IOException e) {
                LOG.warn("%s during disconnect", e.getMessage());
            }
        }
    }

    @Override
    public void shutdown() {
        // Only the connection is closed; the uploader keeps its settings and can connect again on
        // the next upload.
        disconnect();
    }
}
