package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.httpresource.HashingStreamingOutput;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.DownloadChecksum;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.StreamingOutput;

import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Issues an id per download, stores the digest of the served bytes under that id, and purges
 * stored digests older than the configured retention on a single background thread.
 */
public class DownloadLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();
    private static final String DOWNLOAD_CHECKSUM_HEADER = "X-Download-Checksum";

    private ScheduledExecutorService deletionExecutor;
    private String checksumAlgorithm;
    private int checksumLifetimeSecs;

    public DownloadLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public void initialise() {
        // Setup executor to cull expired download checksums
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("download-checksum-del", false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);
        // One thread is enough because the cull task is periodic and each run commits before the
        // next can start; initialise must run before createHashingStream or the algorithm field is
        // still null.
        deletionExecutor = Executors.newSingleThreadScheduledExecutor(poolThreadFactory);

        // Check we have a valid algorithm configured to use to checksum download results.
        checksumAlgorithm = logic.getInitSettings().getDownloadChecksumHashingAlgorithm();
        try {
            // The digest is built only to validate the configured name, so a bad algorithm fails
            // startup instead of the first download.
            MessageDigest.getInstance(checksumAlgorithm);
            LOG.info("Download checksum algorithm : %s", checksumAlgorithm);
        } catch (Exception e) {
            LOG.error(e, "Invalid download checksum algorithm configured: %s", checksumAlgorithm);
            throw new RuntimeException("Invalid download checksum algorithm configured: " + checksumAlgorithm, e);
        }

        // Get how long to keep checksums for before they expire
        checksumLifetimeSecs = logic.getInitSettings().getDownloadChecksumRetentionSeconds();
        LOG.info("Download checksums will be retained for %d seconds", checksumLifetimeSecs);

        // Get the interval of running the download checksum cleanup task.
        int deletionTaskIntervalSecs = logic.getInitSettings().getDownloadChecksumDeletionTaskIntervalSeconds();
        LOG.info("Download checksum scavenger will run every %d seconds", deletionTaskIntervalSecs);

        // Setup scheduled task to run the download checksum clean up from the database.
        // Note - we start this 10 minutes after the application starts.
        deletionExecutor.scheduleAtFixedRate(this::downloadChecksumDeletionTask,
                600,
                deletionTaskIntervalSecs,
                TimeUnit.SECONDS);
    }

    public void shutdown() {
        // Guarded and nulled so shutdown is safe before initialise or when called twice.
        if(deletionExecutor != null) {
            deletionExecutor.shutdownNow();
            deletionExecutor = null;
        }
    }

    /**
     * Looks for any download checksums persisted in the database for the given downloadId to check.
     * @param downloadId - an ID generated from calling {@link #generateDownloadId()} and supplied as part of the
     *                   response headers.
     * @return the previously calculated download checksum, or null if no such entry exists.
     */
    public String getDownloadChecksum(String downloadId) {
        // A read-only context is enough here; an unknown or already purged id returns null rather
        // than throwing.
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            DownloadChecksum checksum = ctxt.db.downloadChecksums.getByDownloadId(downloadId);
            if (checksum == null) {
                return null;
            }

            return checksum.getChecksum();
        }
    }

    /**
     * @return an Id that can be used for identifying the stored checksum of a download.
     */
    public String generateDownloadId() {
        // A random UUID with dashes stripped gives a 32-character hex id, so ids are not guessable
        // from earlier downloads.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * @return a http response stream that can be used to compute a checksum of the content served once it has
     * been consumed.
     * @param response - the servers response that can have a checksum identifier added as a response header.
     * @param delegate {@link StreamingOutput} that writes the download content to be hashed.
     */
    public StreamingOutput createHashingStream(HttpServletResponse response, StreamingOutput delegate) {
        // Create an id used to reference the checksum with
        String downloadId = this.generateDownloadId();
        // Return the id as a response header
        response.setHeader(DOWNLOAD_CHECKSUM_HEADER, downloadId);

        // Upon the download result being consumed store its checksum
        return new HashingStreamingOutput(
                delegate,
                checksumAlgorithm,
                checksum -> this.storeDownloadChecksum(downloadId, checksum));
    }

    /**
     * Persists the given checksum for the given downloadId.
     * @param downloadId - an identifier generated by {@link #generateDownloadId()}.
     * @param hash - checksum.
     */
    public void storeDownloadChecksum(String downloadId, String hash) {
        // Runs from the hashing stream's callback once the content has been written, so it opens
        // its own context and commits instead of joining the request's one.
        try (PssHibernateThreadContext ctxt = getContext()) {
            // The algorithm is saved with each row so a stored digest can still be read correctly
            // after the configured algorithm changes.
            DownloadChecksum checksum = new DownloadChecksum(downloadId, hash, checksumAlgorithm);
            ctxt.db.downloadChecksums.save(checksum);
            ctxt.commit();
        }
    }

    /**
     * Looks for download checksums from the database that are over the set {@link #checksumLifetimeSecs}
     * and removes them.
     */
    void downloadChecksumDeletionTask() {
        // The count is kept outside the try so logging happens after the context is closed, and
        // runs that remove nothing stay quiet.
        int deletedCount;
        try (PssHibernateThreadContext ctxt = getContext()) {
            deletedCount = ctxt.db.downloadChecksums.deleteExpired(checksumLifetimeSecs);
            ctxt.commit();
        } catch (Exception e) {
            LOG.error(e, "Download checksum scavenger failed");
            return;
        }

        if (deletedCount > 0) {
            LOG.info("Download checksum scavenger : %d removed", deletedCount);
        }
    }
}
