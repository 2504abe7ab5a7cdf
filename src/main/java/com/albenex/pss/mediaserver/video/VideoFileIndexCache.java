package com.albenex.pss.mediaserver.video;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the frame indexes of recently read media files, keyed by their stream's hash key, so a
 * file played or exported again need not be parsed again. The least recently used entries are
 * dropped beyond {@link #MAX_ENTRIES}.
 */
final class VideoFileIndexCache {

    static final int MAX_ENTRIES = 200;

    private static final Map<String, VideoFileIndexes> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, VideoFileIndexes> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private VideoFileIndexCache() {
    }

    /** The cached indexes of the stream, null when not cached (or no key). */
    static VideoFileIndexes getIndexes(String hashKey) {
        if (hashKey == null) {
            return null;
        }
        synchronized (CACHE) {
            return CACHE.get(hashKey);
        }
    }

    static void putIndexes(String hashKey, VideoFileIndexes indexes) {
        if (hashKey == null || indexes == null) {
            return;
        }
        synchronized (CACHE) {
            CACHE.put(hashKey, indexes);
        }
    }

    static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
