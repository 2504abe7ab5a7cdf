package com.albenex.pss.manager.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the headers and OpenDML indexes of an AVI (RIFF) file: the main header, each stream's
 * header, format and super index (from the start of the file), and the standard index chunks
 * ("ix##") that a super index points to. All values are little-endian.
 */
public class AviParser {

    /** The kind of a stream, from its strh fccType. */
    public enum TrackType {
        VIDEO, AUDIO, OTHER
    }

    /** The main AVI header (avih). */
    public static class Avih {
        public int dwMicroSecPerFrame;
    }

    /** A stream header (strh). */
    public static class Strh {
        public String fccType;
        public String fccHandler;
        public int dwScale;
        public int dwRate;

        public TrackType getTrackType() {
            return switch (fccType) {
                case "vids" -> TrackType.VIDEO;
                case "auds" -> TrackType.AUDIO;
                default -> TrackType.OTHER;
            };
        }
    }

    /** A stream format (strf); its fields depend on the kind of stream. */
    public static class Strf {
    }

    /** The format of a video stream (BITMAPINFOHEADER). */
    public static class VideoStrf extends Strf {
        public int biWidth;
        public int biHeight;
    }

    /** The format of an audio stream (WAVEFORMATEX). */
    public static class AudioStrf extends Strf {
        public int wFormatTag;
        public int nChannels;
        public int nSamplesPerSec;
        public int wBitsPerSample;
    }

    /** A stream's super index (indx): where its standard index chunks are. */
    public static class Indx {
        /** One standard index chunk of the stream. */
        public static class Entry {
            /** Position of the index chunk in the file (at its chunk header). */
            public long qwOffset;
            /** Size of the index chunk, header included. */
            public int dwSize;
            /** Number of frames (or samples) that the chunk indexes. */
            public int dwDuration;
        }

        public String dwChunkId;
        public List<Entry> entries = new ArrayList<>();
    }

    /** A standard index chunk (ix##). */
    public static class Ix {
        /** One frame (chunk) of the stream. */
        public static class Entry {
            /** Offset of the frame's data from qwBaseOffset. */
            public int dwOffset;
            /** Size of the data; bit 31 set means not a key frame. */
            public int dwSize;

            public boolean isKeyframe() {
                return (dwSize & 0x80000000) == 0;
            }

            public int getSize() {
                return dwSize & 0x7fffffff;
            }
        }

        public long qwBaseOffset;
        public List<Entry> entries = new ArrayList<>();
    }

    /** A stream list (strl). */
    public static class Strl {
        public Strh strh;
        public Strf strf;
        public Indx indx;
    }

    /** The header list (hdrl). */
    public static class Hdrl {
        public Avih avih;
        public List<Strl> strls = new ArrayList<>();
    }

    private static String fourcc(ByteBuffer bb) {
        byte[] b = new byte[4];
        bb.get(b);
        return new String(b, StandardCharsets.US_ASCII);
    }

    private static ByteBuffer slice(ByteBuffer bb, int size) throws IOException {
        if (size < 0 || size > bb.remaining()) {
            throw new IOException("AVI chunk of " + size + " bytes runs past the data read");
        }
        ByteBuffer s = bb.slice().order(ByteOrder.LITTLE_ENDIAN);
        s.limit(size);
        bb.position(bb.position() + size + (size & 1));
        return s;
    }

    /** Reads the header list from data that starts at the beginning of the file. */
    public Hdrl parseHeader(ByteBuffer data) throws IOException {
        ByteBuffer bb = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        if (!"RIFF".equals(fourcc(bb))) {
            throw new IOException("Not a RIFF file");
        }
        bb.getInt();
        if (!"AVI ".equals(fourcc(bb))) {
            throw new IOException("Not an AVI file");
        }
        while (bb.remaining() >= 12) {
            String id = fourcc(bb);
            int size = bb.getInt();
            if ("LIST".equals(id)) {
                String type = fourcc(bb);
                ByteBuffer list = slice(bb, size - 4);
                if ("hdrl".equals(type)) {
                    return parseHdrl(list);
                }
            } else {
                slice(bb, size);
            }
        }
        throw new IOException("No hdrl list in the AVI header");
    }

    private Hdrl parseHdrl(ByteBuffer bb) throws IOException {
        Hdrl hdrl = new Hdrl();
        while (bb.remaining() >= 8) {
            String id = fourcc(bb);
            int size = bb.getInt();
            if ("avih".equals(id)) {
                hdrl.avih = parseAvih(slice(bb, size));
            } else if ("LIST".equals(id)) {
                String type = fourcc(bb);
                ByteBuffer list = slice(bb, size - 4);
                if ("strl".equals(type)) {
                    hdrl.strls.add(parseStrl(list));
                }
            } else {
                slice(bb, size);
            }
        }
        if (hdrl.avih == null) {
            throw new IOException("No avih in the AVI header");
        }
        return hdrl;
    }

    private Avih parseAvih(ByteBuffer bb) {
        Avih a = new Avih();
        a.dwMicroSecPerFrame = bb.getInt();
        return a;
    }

    private Strl parseStrl(ByteBuffer bb) throws IOException {
        Strl strl = new Strl();
        ByteBuffer strfData = null;
        while (bb.remaining() >= 8) {
            String id = fourcc(bb);
            int size = bb.getInt();
            ByteBuffer chunk = slice(bb, size);
            switch (id) {
                case "strh" -> strl.strh = parseStrh(chunk);
                case "strf" -> strfData = chunk;
                case "indx" -> strl.indx = parseIndx(chunk);
                default -> {
                }
            }
        }
        if (strl.strh == null) {
            throw new IOException("No strh in an AVI stream list");
        }
        if (strfData != null) {
            strl.strf = switch (strl.strh.getTrackType()) {
                case VIDEO -> parseVideoStrf(strfData);
                case AUDIO -> parseAudioStrf(strfData);
                default -> new Strf();
            };
        }
        return strl;
    }

    private Strh parseStrh(ByteBuffer bb) {
        Strh s = new Strh();
        s.fccType = fourcc(bb);
        s.fccHandler = fourcc(bb);
        bb.getInt(); // dwFlags
        bb.getShort(); // wPriority
        bb.getShort(); // wLanguage
        bb.getInt(); // dwInitialFrames
        s.dwScale = bb.getInt();
        s.dwRate = bb.getInt();
        return s;
    }

    private VideoStrf parseVideoStrf(ByteBuffer bb) {
        VideoStrf s = new VideoStrf();
        bb.getInt(); // biSize
        s.biWidth = bb.getInt();
        s.biHeight = bb.getInt();
        return s;
    }

    private AudioStrf parseAudioStrf(ByteBuffer bb) {
        AudioStrf s = new AudioStrf();
        s.wFormatTag = bb.getShort() & 0xffff;
        s.nChannels = bb.getShort() & 0xffff;
        s.nSamplesPerSec = bb.getInt();
        bb.getInt(); // nAvgBytesPerSec
        bb.getShort(); // nBlockAlign
        s.wBitsPerSample = bb.getShort() & 0xffff;
        return s;
    }

    private Indx parseIndx(ByteBuffer bb) throws IOException {
        Indx indx = new Indx();
        int longsPerEntry = bb.getShort() & 0xffff;
        bb.get(); // bIndexSubType
        int indexType = bb.get();
        int entries = bb.getInt();
        indx.dwChunkId = fourcc(bb);
        bb.position(bb.position() + 12); // dwReserved[3]
        if (indexType != 0 || longsPerEntry != 4) {
            throw new IOException("Unsupported AVI super index (type " + indexType + ", " + longsPerEntry + " longs per entry)");
        }
        for (int i = 0; i < entries && bb.remaining() >= 16; i++) {
            Indx.Entry e = new Indx.Entry();
            e.qwOffset = bb.getLong();
            e.dwSize = bb.getInt();
            e.dwDuration = bb.getInt();
            indx.entries.add(e);
        }
        return indx;
    }

    /** Reads a standard index chunk (with its chunk header) of the stream of the super index. */
    public Ix parseIx(ByteBuffer data, Indx indx) throws IOException {
        ByteBuffer bb = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        String id = fourcc(bb);
        int size = bb.getInt();
        if (!id.startsWith("ix") && !id.endsWith("ix")) {
            throw new IOException("Not an AVI index chunk: " + id);
        }
        bb = slice(bb, Math.min(size, bb.remaining()));
        Ix ix = new Ix();
        int longsPerEntry = bb.getShort() & 0xffff;
        bb.get(); // bIndexSubType
        int indexType = bb.get();
        int entries = bb.getInt();
        String chunkId = fourcc(bb);
        ix.qwBaseOffset = bb.getLong();
        bb.getInt(); // dwReserved3
        if (indexType != 1 || longsPerEntry != 2) {
            throw new IOException("Unsupported AVI index chunk (type " + indexType + ", " + longsPerEntry + " longs per entry)");
        }
        if (indx != null && indx.dwChunkId != null && !indx.dwChunkId.equals(chunkId)) {
            throw new IOException("AVI index chunk for " + chunkId + " where " + indx.dwChunkId + " was expected");
        }
        for (int i = 0; i < entries && bb.remaining() >= 8; i++) {
            Ix.Entry e = new Ix.Entry();
            e.dwOffset = bb.getInt();
            e.dwSize = bb.getInt();
            ix.entries.add(e);
        }
        return ix;
    }
}
