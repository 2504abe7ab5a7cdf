/*
 * Serves a DASH recording packed in a zip whose entries are stored uncompressed, reading each
 * entry's bytes directly at its offset in the zip stream. A shared directory object loads the
 * zip's layout asynchronously in three rounds of reads: the file tail holding the
 * end-of-central-directory record, then the central directory, then each kept entry's 30-byte
 * local header to find where its data starts. Every entry stream, including the manifest stream
 * handed to the base class before anything is loaded, queues its calls until that load ends and
 * then maps its offsets into the zip. Closing the source closes the zip stream.
 */
package com.albenex.pss.mediaserver.video.dash;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A DASH recording packed in a zip file (entries stored uncompressed): the first .mpd entry is the
 * manifest and the segments are the entries it names (looked up by file name). Entries are read
 * in place from the zip through its central directory.
 */
public class DashZipFileVideoSource extends BaseDashVideoFileSource {

    /** Where an entry's data lies in the zip. */
    private record Entry(long offset, long length) {
    }

    private final ZipDirectory directory;

    public DashZipFileVideoSource(MediaServerStream zipStream, VideoSourceExternalMetadata externalMetadata) {
        this(new ZipDirectory(zipStream), externalMetadata);
    }

    /**
     * The public constructor builds the directory first so that the manifest stream can be passed
     * to super before this field is set. That stream defers all its work until the directory has
     * been read, so nothing is read here.
     */
    private DashZipFileVideoSource(ZipDirectory directory, VideoSourceExternalMetadata externalMetadata) {
        super(directory.entryStream(null), externalMetadata, null);
        this.directory = directory;
    }

    @Override
    protected MediaServerStream getSegmentStream(String filename, boolean isVideo) {
        return directory.entryStream(filename);
    }

    @Override
    public void close() {
        // Entry streams share this one zip stream and do nothing on close, so this is where it is
        // released.
        directory.zip.close();
    }

    /**
     * The zip's entries, read once from its central directory.
     */
    private static class ZipDirectory {
        final MediaServerStream zip;
        /**
         * Maps each base file name to its data position; it stays null until a load succeeds.
         */
        private Map<String, Entry> entries;
        /**
         * The first stored .mpd entry found while the central directory is read; entry streams
         * opened with a null name resolve to it.
         */
        private String manifestName;
        /**
         * Set only when a load fails; once it is set, later calls run at once and report it.
         */
        private String error;
        /**
         * True while a load is under way, so only the first caller starts one.
         */
        private boolean loading;
        /**
         * Actions queued by callers that arrived before the load ended; done runs them and clears
         * the list.
         */
        private final List<Runnable> waiting = new ArrayList<>();

        ZipDirectory(MediaServerStream zip) {
            this.zip = zip;
        }

        /**
         * Runs the action once the directory is known, whether loaded or failed. The first caller
         * while nothing is known queues its action and starts the load, callers during the load
         * only queue theirs, and once entries or an error exist the action runs at once. The load
         * and the action are started outside the lock, so the lock is not held while they run.
         */
        void withEntries(Metrics metrics, Runnable action) {
            boolean start = false;
            boolean ready = false;
            synchronized (this) {
                if (entries == null && error == null) {
                    waiting.add(action);
                    if (!loading) {
                        loading = true;
                        start = true;
                    }
                } else {
                    ready = true;
                }
            }
            if (start) {
                load(metrics);
            } else if (ready) {
                action.run();
            }
        }

        /**
         * A failure leaves entries null and keeps the message, while success clears the error.
         * Every queued action then runs outside the lock, on the thread that finished the last
         * read.
         */
        private void done(Map<String, Entry> result, String err) {
            List<Runnable> toRun;
            synchronized (this) {
                entries = result;
                error = result == null ? err : null;
                loading = false;
                toRun = new ArrayList<>(waiting);
                waiting.clear();
            }
            toRun.forEach(Runnable::run);
        }

        /**
         * Reads one range of the zip. Any failure ends the load through done; otherwise the buffer
         * is switched to little-endian, the byte order of zip header fields, before it is handed
         * on.
         */
        private void read(long offset, int length, Metrics metrics, Consumer<ByteBuffer> then) {
            zip.multiRead(new long[] {offset}, new int[] {length}, 1, 0, (i, data, isShort, err) -> {
                if (data == null || err != null) {
                    done(null, err != null ? err : "cannot read zip");
                } else {
                    then.accept(data.order(ByteOrder.LITTLE_ENDIAN));
                }
            }, false, metrics);
        }

        private void load(Metrics metrics) {
            zip.streamSize(size -> {
                // Fewer than 22 bytes cannot hold an end-of-central-directory record, the smallest
                // structure a zip must have.
                if (size == null || size < 22) {
                    done(null, "not a zip file");
                    return;
                }
                // That record lies within the last 22 bytes plus a comment of at most 65535 bytes,
                // so this many tail bytes contain it in a zip. For a 1,000,000-byte file the tail
                // is 65557 bytes and the read starts at 934443.
                int tail = (int) Math.min(size, 65535 + 22);
                read(size - tail, tail, metrics, buf -> {
                    int eocd = -1;
                    // Scans backwards from the last place a 22-byte record fits, so the match
                    // nearest the end is taken. Indexes add buf.position() because the buffer need
                    // not start at index zero.
                    for (int p = tail - 22; p >= 0; p--) {
                        if (buf.getInt(buf.position() + p) == 0x06054b50) {
                            eocd = buf.position() + p;
                            break;
                        }
                    }
                    if (eocd < 0) {
                        done(null, "zip end of central directory not found");
                        return;
                    }
                    // The central directory's size is at +12 of the record and its start offset at
                    // +16; the offset is read unsigned because it is a 32-bit field.
                    int cdSize = buf.getInt(eocd + 12);
                    long cdOffset = Integer.toUnsignedLong(buf.getInt(eocd + 16));
                    read(cdOffset, cdSize, metrics, cd -> readCentralDirectory(cd, metrics));
                });
            }, metrics);
        }

        /**
         * Walks the central directory's fixed 46-byte headers, each followed by its name, extra
         * field and comment, and keeps stored entries by base name. It then reads each kept
         * entry's local header, because the data offset depends on that header's own name and
         * extra lengths.
         */
        private void readCentralDirectory(ByteBuffer cd, Metrics metrics) {
            final Map<String, long[]> found = new HashMap<>();
            int p = cd.position();
            // Stops at the buffer end or at the first bytes that do not carry a central directory
            // header signature.
            while (p + 46 <= cd.limit() && cd.getInt(p) == 0x02014b50) {
                // Zip central directory header fields: compression method at +10, compressed size
                // at +20, the three lengths at +28 to +32, and the local header offset at +42.
                int method = cd.getShort(p + 10) & 0xffff;
                long compressed = Integer.toUnsignedLong(cd.getInt(p + 20));
                int nameLen = cd.getShort(p + 28) & 0xffff;
                int extraLen = cd.getShort(p + 30) & 0xffff;
                int commentLen = cd.getShort(p + 32) & 0xffff;
                long localOffset = Integer.toUnsignedLong(cd.getInt(p + 42));
                byte[] name = new byte[nameLen];
                cd.get(p + 46, name);
                String fullName = new String(name, StandardCharsets.UTF_8);
                // Directory parts are dropped, so rec/v/seg1.m4s is looked up as seg1.m4s. A
                // directory entry such as rec/ gives an empty base and is skipped, as is any
                // compressed entry (method not 0). A repeated base name keeps the later entry.
                String base = fullName.substring(fullName.lastIndexOf('/') + 1);
                if (!base.isEmpty() && method == 0) {
                    found.put(base, new long[] {localOffset, compressed});
                    // Only the first .mpd in directory order becomes the manifest, whatever the
                    // case of its extension.
                    if (manifestName == null && base.toLowerCase().endsWith(".mpd")) {
                        manifestName = base;
                    }
                }
                p += 46 + nameLen + extraLen + commentLen;
            }
            if (manifestName == null) {
                done(null, "no stored manifest in the zip");
                return;
            }
            // the data of each entry follows its local header, whose name and extra lengths may differ
            final Map<String, Entry> result = new HashMap<>();
            // A manifest was found, so n is at least 1 and the countdown below can reach zero.
            final List<String> names = new ArrayList<>(found.keySet());
            final int n = names.size();
            long[] offsets = new long[n];
            int[] lengths = new int[n];
            for (int i = 0; i < n; i++) {
                offsets[i] = found.get(names.get(i))[0];
                // 30 bytes is the fixed part of a local header, enough to read its name and extra
                // lengths.
                lengths[i] = 30;
            }
            // One-element arrays let the callback, which answers once per index, count down and
            // keep an error. Both are guarded by the result map's lock.
            final int[] remaining = {n};
            final String[] failed = {null};
            zip.multiRead(offsets, lengths, n, 0, (i, data, isShort, err) -> {
                synchronized (result) {
                    // A read error, missing data or a wrong local header signature marks the whole
                    // load as failed. The count still drops, so done runs once every read has
                    // answered.
                    if (data == null || err != null || data.order(ByteOrder.LITTLE_ENDIAN).getInt(data.position()) != 0x04034b50) {
                        failed[0] = err != null ? err : "bad zip local header";
                    } else {
                        int nameLen = data.getShort(data.position() + 26) & 0xffff;
                        int extraLen = data.getShort(data.position() + 28) & 0xffff;
                        long[] e = found.get(names.get(i));
                        // Data starts after the 30-byte header plus this header's name and extra
                        // field: a local header at 1000 with a 12-byte name and no extra field
                        // gives data at 1042. The length is the compressed size, which equals the
                        // data size for stored entries.
                        result.put(names.get(i), new Entry(e[0] + 30 + nameLen + extraLen, e[1]));
                    }
                    if (--remaining[0] > 0) {
                        return;
                    }
                }
                // The last read to answer calls this outside the lock; any single failure discards
                // all entries.
                done(failed[0] == null ? result : null, failed[0]);
            }, false, metrics);
        }

        /**
         * A stream of the named entry (null: the manifest), usable before the directory is read.
         */
        MediaServerStream entryStream(String name) {
            return new MediaServerStream() {
                // Looks the entry up only when called, so the stream works before loading. A
                // missing entry, or any entry after a failed load, is reported through onError
                // with the load error or a no-entry message.
                private Entry entry(Consumer<String> onError) {
                    Entry e = entries == null ? null : entries.get(name == null ? manifestName : name);
                    if (e == null) {
                        onError.accept(error != null ? error : "no zip entry " + name);
                    }
                    return e;
                }

                @Override
                public String getHashKey() {
                    // Distinct for each entry within one zip; the manifest's key ends in "!null".
                    return zip.getHashKey() + "!" + name;
                }

                @Override
                public void streamSize(Consumer<Long> sizeReceiver, Metrics metrics) {
                    withEntries(metrics, () -> {
                        Entry e = entry(err -> sizeReceiver.accept(null));
                        if (e != null) {
                            sizeReceiver.accept(e.length());
                        }
                    });
                }

                @Override
                public void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics) {
                    withEntries(metrics, () -> {
                        Entry e = entry(err -> receiver.finished(false, false, err));
                        if (e == null) {
                            return;
                        }
                        // The end is clamped to the entry length. With the entry at 1000, length
                        // 500, and a read from 100 to the end, the zip is read from 1100 to 1500.
                        long end = endOffset == null ? e.length() : Math.min(endOffset, e.length());
                        zip.streamRead(e.offset() + startOffset, e.offset() + end, new StreamReadReceiver() {
                            @Override
                            public void receiveData(long fileOffset, ByteBuffer data, ReceiveDataCompleteCallback callback) {
                                // Offsets are turned back into entry-relative ones, so zip offset
                                // 1100 reaches the receiver as 100.
                                receiver.receiveData(fileOffset - e.offset(), data, callback);
                            }

                            @Override
                            public void finished(boolean eof, boolean stopped, String err) {
                                receiver.finished(eof, stopped, err);
                            }
                        }, metrics);
                    });
                }

                @Override
                public void multiRead(long[] offsets, int[] lengths, int count, int firstIndex, MultiReadReceiver receiver,
                        boolean allowShort, Metrics metrics) {
                    withEntries(metrics, () -> {
                        Entry e = entry(err -> {
                            for (int i = firstIndex; i < firstIndex + count; i++) {
                                receiver.dataRead(i, null, false, err);
                            }
                        });
                        if (e == null) {
                            return;
                        }
                        // Copies leave the caller's arrays unchanged; only indexes from firstIndex
                        // to firstIndex+count-1 are shifted and trimmed.
                        long[] shifted = offsets.clone();
                        int[] cut = lengths.clone();
                        for (int i = firstIndex; i < firstIndex + count; i++) {
                            shifted[i] = offsets[i] + e.offset();
                            // Lengths are cut to the bytes left in the entry, and to 0 past its
                            // end: offset 450 with length 100 in a 500-byte entry gives 50.
                            cut[i] = (int) Math.max(0, Math.min(lengths[i], e.length() - offsets[i]));
                        }
                        zip.multiRead(shifted, cut, count, firstIndex, receiver, allowShort, metrics);
                    });
                }

                @Override
                public void close() {
                    // the zip is closed with the source
                }
            };
        }
    }
}
