/*
 * Command-line tool that reads a fetch list of "<uri-path> <dst>" lines and downloads each path
 * from the central manager into its local file, one after another. The base URI comes from the
 * database settings, which are read once and closed before any HTTP traffic starts. Each download
 * writes to a ".tmp" sibling, asks again from the current byte count after an IO failure during
 * copying, and moves the temporary file onto the destination only once it is complete. Any failure
 * is logged and the process exits with status 1.
 */
package com.albenex.pss.platform.manager;

import com.albenex.pss.database.connection.DatabaseConnectionException;
import com.albenex.pss.manager.db.ManageWithDb;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.login.LoginException;

import org.apache.commons.io.output.CountingOutputStream;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class DownloadFromVdsServer extends ManageWithDb {
    private static final Log LOG = Log.makeLog();

    public DownloadFromVdsServer() throws SchemaUpgradeFailed, LoginException, SQLException, IOException, DatabaseConnectionException {
        super();
    }

    /**
     * Builds only the scheme, host and port with an empty path, so each fetch-list path is
     * resolved against it; returns null when the installation is not in site mode.
     */
    private URI getUriBase() throws Exception {
        try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
            Settings settings = ctxt.db.settings.get(getSettings(), null);

            if (!settings.getVdsConnectToServer()) {
                LOG.error("Cannot download from central manager unless in site mode");
                return null;
            }

            String scheme = settings.getCvmUseSsl() ? "https" : "http";
            String host = settings.getCvmHost();
            int port = settings.cvmPort();

            return new URI(scheme, null, host, port, null, null, null);
        }
    }


    private static void download(HttpClient httpClient, URI uri, File dst) throws Exception {
        File tmp = new File(dst.getPath() + ".tmp");

        LOG.info("Downloading %s to %s", uri, tmp);
        try (CountingOutputStream os = new CountingOutputStream(new FileOutputStream(tmp))) {
            // retries counts consecutive attempts that added no bytes; the loop ends only through
            // the break after a complete copy or through an exception.
            for (int retries = 0 ;;) {
                // The offset already written is captured for the Range header and for the progress
                // check; for example, after 8192 bytes the header value is "bytes=8192-".
                long curByteCount = os.getByteCount();
                Request req = httpClient.newRequest(uri).timeout(0, TimeUnit.SECONDS).method(HttpMethod.GET).headers(h -> {
                    h.add(HttpHeader.RANGE, "bytes=" + curByteCount + "-");
                });

                InputStreamResponseListener listener = new InputStreamResponseListener() {
                    @Override
                    public void onFailure(Response response, Throwable failure) {
                        // The failure is passed to the listener first so a reader blocked on its
                        // stream sees it, and then the request is aborted.
                        super.onFailure(response, failure);
                        req.abort(failure);
                    }
                };

                req.send(listener);
                // Waits up to 60 seconds for the response; a timeout here, or a status other than
                // 200 or 206, is not retried and ends the download.
                Response rsp = listener.get(60, TimeUnit.SECONDS);

                if (rsp.getStatus() != HttpStatus.OK_200 &&
                    rsp.getStatus() != HttpStatus.PARTIAL_CONTENT_206) {
                    throw new Exception("GET failed: status=" + rsp.getStatus() + ", reason=" + rsp.getReason());
                }

                try (InputStream is = listener.getInputStream()) {
                    // A 200 response carries the whole body, so the bytes already written are skipped.
                    if (rsp.getStatus() == HttpStatus.OK_200) {
                        is.skipNBytes(curByteCount);
                    }
                    IoUtil.copyInputStreamToOutputStream(is, os, 4096);
                    break;
                } catch (IOException e) {
                    // Only failures during copying are retried: a failure that added no bytes
                    // counts, the eleventh in a row throws, and any progress resets the count to
                    // zero.
                    if (os.getByteCount() == curByteCount) {
                        if (++retries > 10) throw new Error("Too many retries");
                    } else {
                        retries = 0;
                    }
                }
            }
        }

        LOG.info("Download complete. Renaming %s to %s", tmp, dst);
        // The stream is already closed here. Files.move without REPLACE_EXISTING throws
        // FileAlreadyExistsException if dst already exists.
        Files.move(tmp.toPath(), dst.toPath());
        LOG.info("Done");
    }

    /**
     * One parsed line of the fetch list.
     */
    private static class Fetch {
        public final String uriPath;
        public final File dst;

        public Fetch(String uriPath, File dst) {
            this.uriPath = uriPath;
            this.dst = dst;
        }
    }

    public static void main(String[] args) {
        try {
            if (args.length != 1) {
                System.err.println("usage: DownloadFromVdsServer: <fetch-list-file>");
                System.exit(1);
            }

            File list = new File(args[0]);
            List<Fetch> files = new ArrayList<>();

            // Atomic holders let the lambda below change them; getAndSet prints the format message
            // only once while every bad line is still listed.
            AtomicBoolean err = new AtomicBoolean();
            try (BufferedReader r = IoUtil.utf8BufferedReader(list)) {
                AtomicInteger lineno = new AtomicInteger(1);
                r.lines().forEach(line -> {
                    // Splits on every single whitespace character, so "a  b" gives three parts and
                    // is rejected, and a blank line gives one part.
                    String[] words = line.split("\\s");
                    if (words.length != 2) {
                        if (!err.getAndSet(true)) {
                            System.err.println("Expected \"<uri-path> <dst>\" on each line of file");
                        }
                        System.err.println("Line " + lineno.get() + ": " + line);
                        lineno.incrementAndGet();
                        return;
                    }

                    files.add(new Fetch(
                                    words[0],
                                    new File(words[1])));
                    lineno.incrementAndGet();
                });
            }

            // Exits only after all lines are read, so every malformed line has been reported.
            if (err.get()) {
                System.exit(1);
            }

            if (files.isEmpty()) {
                System.err.println("Fetch list is empty");
                System.exit(1);
            }

            URI uri;
            // Closing the tool here releases its database resources before the downloads begin.
            try (DownloadFromVdsServer db = new DownloadFromVdsServer()) {
                uri = db.getUriBase();
            }

            if (uri == null) System.exit(1);

            HttpClient httpClient = HttpUtil.getHttpClient();
            try {
                for (Fetch file : files) {
                    // Downloads run in list order, and the first failure skips all remaining
                    // entries.
                    download(httpClient, uri.resolve(file.uriPath), file.dst);
                }
            } finally {
                // Runs even when a download throws, before the outer catch exits.
                HttpUtil.shutdown();
            }

            System.exit(0);
        } catch (Throwable e) {
            LOG.error(e, "Failed: %s", e.getMessage());
            System.exit(1);
        }
    }
}
