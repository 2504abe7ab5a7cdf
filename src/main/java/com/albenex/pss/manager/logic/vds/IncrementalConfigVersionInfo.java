package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.util.Objects;

/**
 * What one site has of a configuration item that is replicated incrementally by replicatable
 * version number (users, pairing profiles): the version the site has caught up to, and the
 * position within a run of chunks in progress. A run sends everything newer than the site's
 * version in chunks; its last chunk tells the site the version it then has.
 */
public abstract class IncrementalConfigVersionInfo {
    private static final Log LOG = Log.makeLog();

    /** Entries per chunk. */
    protected static final int CHUNK_SIZE = 100;

    /** The newest version of the item on this server, shared by all sites. */
    public static class IncrementalConfigGlobalInfo {
        private Long latestVersion;

        /** Null until a change told it. */
        public synchronized Long getLatestVersion() {
            return latestVersion;
        }

        protected synchronized void versionChanged(Long newVersion) {
            if (newVersion != null && (latestVersion == null || newVersion > latestVersion)) {
                latestVersion = newVersion;
            }
        }
    }

    protected final Logic logic;
    protected final String siteName;
    private final IncrementalConfigGlobalInfo globalInfo;
    /** The version the site has caught up to; -1 for nothing. */
    private long siteVersion;
    /** The cursor (last id sent) of the run in progress; null when no run is in progress. */
    private Long runCursor;
    /** The highest version sent in the run in progress. */
    private long runMaxVersion;
    /** The newest version known when the run in progress started; null if none was known. */
    private Long runStartLatest;
    private boolean checkedOnce;

    protected IncrementalConfigVersionInfo(Logic logic, String siteVersionText, String siteName, IncrementalConfigGlobalInfo globalInfo) {
        this.logic = logic;
        this.siteName = siteName;
        this.globalInfo = globalInfo;
        this.siteVersion = parse(siteVersionText);
    }

    private static long parse(String text) {
        try {
            return text == null ? -1 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public synchronized long getSiteVersion() {
        return siteVersion;
    }

    /**
     * True while a run is in progress, the site has never been checked in this session, or a
     * newer version exists than the site has.
     */
    public synchronized boolean requiresSync() {
        if (runCursor != null || !checkedOnce) {
            return true;
        }
        Long latest = globalInfo.getLatestVersion();
        return latest != null && latest > siteVersion;
    }

    /**
     * The next chunk of the run (starting one when none is in progress); onComplete runs when it
     * is the last chunk.
     */
    public synchronized ConfigurationMetadata getNextChunk(Runnable onComplete) {
        checkedOnce = true;
        if (runCursor == null) {
            runCursor = 0L;
            runMaxVersion = siteVersion;
            runStartLatest = globalInfo.getLatestVersion();
        }
        ChunkResult chunk = loadChunk(siteVersion, runCursor, CHUNK_SIZE);
        runMaxVersion = Math.max(runMaxVersion, chunk.maxVersion);
        long reached = runMaxVersion;
        if (!Objects.equals(globalInfo.getLatestVersion(), runStartLatest)) {
            // Changes during the run may lie behind the cursor: only claim what existed at its start.
            reached = runStartLatest == null ? siteVersion : Math.max(siteVersion, Math.min(runMaxVersion, runStartLatest));
        }
        boolean last = chunk.count < CHUNK_SIZE;
        ConfigurationMetadata data = new ConfigurationMetadata();
        fill(data, chunk, last ? Long.valueOf(reached) : null);
        if (last) {
            LOG.info("Site %s: %s replicated up to version %d", siteName, getClass().getSimpleName(), reached);
            siteVersion = reached;
            runCursor = null;
            siteVersionReached(reached);
            onComplete.run();
        } else {
            runCursor = chunk.cursor;
        }
        return data;
    }

    /**
     * The central server's id changed: everything is sent again.
     */
    public synchronized void centralIdReset() {
        siteVersion = -1;
        runCursor = null;
        checkedOnce = false;
    }

    /**
     * Entries newer than the version, after the cursor, at most max; with the highest version
     * among them and the cursor after them.
     */
    protected static final class ChunkResult {
        public final Object entries;
        public final int count;
        public final long maxVersion;
        public final long cursor;

        public ChunkResult(Object entries, int count, long maxVersion, long cursor) {
            this.entries = entries;
            this.count = count;
            this.maxVersion = maxVersion;
            this.cursor = cursor;
        }
    }

    protected abstract ChunkResult loadChunk(long newerThanVersion, long cursor, int max);

    /** Puts the chunk's entries into the metadata; completesToVersion is set on the last chunk. */
    protected abstract void fill(ConfigurationMetadata data, ChunkResult chunk, Long completesToVersion);

    /** Records the version the site now has in its reported versions. */
    protected abstract void siteVersionReached(long version);
}
