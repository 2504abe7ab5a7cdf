package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.mediaserver.stream.BrokenMediaServerStream;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.dash.DashSegmentStreamProvider;
import com.albenex.pss.util.Log;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;

/**
 * Supplies DASH segment streams from separate video and audio file store directories, caching up
 * to ten streams by filename until ten seconds pass without access. Read failures and a missing
 * directory come back as BrokenMediaServerStream objects instead of exceptions, and these are
 * cached just like good streams.
 */
public class DashFileStoreSegmentProvider implements DashSegmentStreamProvider {
    private static final Log LOG = Log.makeLog();
    
    private final Cache<String, MediaServerStream> cache;
    private final FileStoreDir videoDir;
    private final FileStoreDir audioDir;

    public DashFileStoreSegmentProvider(FileStoreDir videoDir, FileStoreDir audioDir) {
        this.cache = CacheBuilder
                .newBuilder()
                .maximumSize(10)   
                .expireAfterAccess(Duration.ofSeconds(10)) // Expire after 10 seconds of inactivity
                .build();
        
        this.videoDir = videoDir;
        this.audioDir = audioDir;
    }

    @Override
    public MediaServerStream getSegmentStream(String filename, boolean isVideo) {
        // Can get ExecutionException, UncheckedExecutionException and ExecutionError.
        try {
            // The loader catches every Throwable itself, so failures normally arrive as cached
            // broken streams rather than as an ExecutionException.
            return cache.get(filename, () -> {
                try {
                    FileStoreDir dir = isVideo ? videoDir : audioDir;
                    if (dir != null) {
                        return dir.file(filename).readMedia();
                    } else {
                        LOG.error("No directory for segment");
                        return new BrokenMediaServerStream(Runnable::run, "Segment directory unspecified");
                    }

                } catch (Throwable t) {
                    LOG.error(t, "Failed to fetch segment: %s", filename);
                    return new BrokenMediaServerStream(Runnable::run, "Read error: " + t.getMessage());
                }
            });
        } catch (ExecutionException ee) {
            LOG.error(ee, "Failed to cache segment: %s", filename);
            return new BrokenMediaServerStream(Runnable::run, "Cache error: " + ee.getMessage());
        }
    }

    @Override
    public void close() throws IOException {}
}
