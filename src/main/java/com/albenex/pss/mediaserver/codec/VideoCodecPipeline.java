package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.H264ExtraData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;

/**
 * Transcodes a stream of video frames: each frame given to {@link #processFrame} is decoded and
 * re-encoded to the output codec of the {@link VideoCodecValues} (scaled to the final size), and
 * each output frame is handed to the {@link CodecPipelineListener}.
 * <p>
 * It runs one ffmpeg process ({@link #FFMPEG_TOOL}) per pipeline, feeding it the elementary stream on
 * stdin (H.264/H.265 with start codes, the parameter sets of the source's decoder configuration
 * first) and splitting its stdout into frames: JPEG output is split on the JPEG start/end markers,
 * H.264 output on access unit delimiters (which ffmpeg is told to insert), each access unit being
 * passed on in MP4 form (length-prefixed NAL units, see {@link #getEncoderMeta}). The per-frame redaction
 * arguments ({@link FilterFrameInfo#redact}) are in the codec server's own filter syntax and are
 * not applied here; crop and colour values are not applied either. The boolean constructor
 * arguments are: single frame only, real time (low latency), and no recycling of codec contexts.
 */
public class VideoCodecPipeline implements CodecManager.CodecContext {

    private static final Log LOG = Log.makeLog();

    /** Set at start from the init settings: whether redaction filter arguments are built for frames. */
    public static volatile boolean ENABLE_REDACTION_FILTER = true;

    /** The ffmpeg executable run by the pipelines (on the PATH unless set). */
    public static volatile String FFMPEG_TOOL = "ffmpeg";

    /**
     * How the frames of a source are decoded: the ffmpeg demuxer for its elementary stream.
     */
    public static class DecodePath {
        public final VideoStreamMetadata metadata;
        public final String inputFormat;

        DecodePath(VideoStreamMetadata metadata, String inputFormat) {
            this.metadata = metadata;
            this.inputFormat = inputFormat;
        }

        @Override
        public String toString() {
            return "DecodePath{" + inputFormat + ", " + metadata + "}";
        }
    }

    /** A frame given to the decoder: its display time and sequence number, and whether it is shown. */
    private record PendingFrame(double timestamp, int displaySeq, boolean output) {
    }

    private final CodecPipelineListener listener;
    private final CodecManager codecManager;
    private final VideoCodecValues values;
    private final double startTimestamp;
    private final boolean singleFrameOnly;
    private final boolean realTime;
    private final boolean noRecycle;
    private final double trimStart;
    private final double trimEnd;

    /**
     * The frames given and not yet output: the decoder puts them out in display order (the
     * encoder makes no B-frames), so each output frame is the pending one shown first.
     */
    private final PriorityQueue<PendingFrame> pendingFrames = new PriorityQueue<>(
            Comparator.comparingDouble((PendingFrame p) -> p.timestamp).thenComparingInt(p -> p.displaySeq));
    private DecodePath decodePath;
    private boolean encoderSetUp;
    private boolean liveEncoder;
    private String h264Profile;
    private Process process;
    private OutputStream processInput;
    private Thread readerThread;
    private int framesIn;
    private int outputsIn;
    private int framesOut;
    private volatile boolean disposed;

    public VideoCodecPipeline(CodecPipelineListener listener, CodecManager codecManager, VideoCodecValues values,
            boolean singleFrameOnly, boolean realTime, boolean noRecycle) {
        this(listener, codecManager, values, 0.0, singleFrameOnly, realTime, noRecycle, 0.0, 0.0);
    }

    public VideoCodecPipeline(CodecPipelineListener listener, CodecManager codecManager, VideoCodecValues values,
            double startTimestamp, boolean singleFrameOnly, boolean realTime, boolean noRecycle, double trimStart, double trimEnd) {
        this.listener = listener;
        this.codecManager = codecManager;
        this.values = values;
        this.startTimestamp = startTimestamp;
        this.singleFrameOnly = singleFrameOnly;
        this.realTime = realTime;
        this.noRecycle = noRecycle;
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
        if (codecManager != null) {
            codecManager.addContext(this);
        }
    }

    /**
     * Prepares the encoder; the encoder is started with the decoder once a decode path is selected.
     */
    public synchronized void setupEncoder() {
        if (values.outputCodec != Codec.JPEG && values.outputCodec != Codec.H264) {
            throw new IllegalArgumentException("Unsupported output codec " + values.outputCodec);
        }
        encoderSetUp = true;
    }

    /**
     * Encodes a live stream: H.264 without encoder delay, in the given profile (ffmpeg's name, null
     * for the encoder's choice) that the receiver's player decodes.
     */
    public synchronized void setLiveEncoder(String h264Profile) {
        this.liveEncoder = true;
        this.h264Profile = h264Profile;
    }

    public DecodePath createDecodePath(VideoStreamMetadata metadata) {
        String format = switch (metadata.codec) {
            case H264 -> "h264";
            case H265 -> "hevc";
            case JPEG -> "mjpeg";
            case MPEG4 -> "m4v";
            case MPEG1VIDEO, MPEG2VIDEO -> "mpegvideo";
            case PNG -> "png_pipe";
            case BMP -> "bmp_pipe";
            case GIF -> "gif";
            default -> throw new IllegalArgumentException("Cannot decode " + metadata.codec);
        };
        return new DecodePath(metadata, format);
    }

    public synchronized void selectDecodePath(DecodePath path) {
        if (decodePath != null && process != null) {
            // a new source: finish the old process first
            stopProcess();
        }
        this.decodePath = path;
    }

    public void processFrame(long timestamp, ByteBuffer frame, FilterFrameInfo ffi, Runnable onConsumed) {
        processFrame((double) timestamp, frame, true, ffi, onConsumed);
    }

    /**
     * Gives one source frame to the decoder. onConsumed (if not null) is run once the frame's bytes
     * have been taken, so the caller may release them.
     */
    public void processFrame(double timestamp, ByteBuffer frame, boolean iframe, FilterFrameInfo ffi, Runnable onConsumed) {
        try {
            OutputStream in;
            byte[] data;
            boolean close;
            synchronized (this) {
                if (disposed || (singleFrameOnly && outputsIn > 0)) {
                    return;
                }
                if (process == null) {
                    startProcess();
                }
                data = new byte[frame.remaining()];
                frame.duplicate().get(data);
                // a frame given only to feed the decoder: its output is passed on as not displayed
                boolean output = ffi == null || (ffi.flags & FilterFrameInfo.FLAG_OUTPUT) != 0;
                pendingFrames.add(new PendingFrame(timestamp, ffi != null ? ffi.frameDisplaySeq : framesIn, output));
                data = annexB(data);
                in = processInput;
                framesIn++;
                if (output) {
                    outputsIn++;
                }
                close = singleFrameOnly && output;
            }
            // written without holding the lock: the output reader needs it to pass frames on
            in.write(data);
            in.flush();
            if (close) {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            if (!disposed) {
                LOG.error(e, "Video pipeline failed");
                listener.setError(500, "Video pipeline failed: " + e.getMessage());
            }
        } finally {
            if (onConsumed != null) {
                onConsumed.run();
            }
        }
    }

    /**
     * No more frames: the encoder is flushed and {@link CodecPipelineListener#handleLastDecodeFrameComplete}
     * follows the last output frame.
     */
    public synchronized void inputFinished() {
        try {
            if (processInput != null) {
                processInput.close();
            } else {
                listener.handleLastDecodeFrameComplete(false);
            }
        } catch (IOException e) {
            LOG.warn("Closing video pipeline input: %s", e.getMessage());
        }
    }

    public synchronized int getFramesInCodec() {
        return framesIn - framesOut;
    }

    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            stopProcess();
        }
        if (codecManager != null) {
            codecManager.removeContext(this);
        }
    }

    private void startProcess() throws IOException {
        if (decodePath == null) {
            throw new IllegalStateException("No decode path selected");
        }
        if (!encoderSetUp) {
            setupEncoder();
        }
        List<String> cmd = new ArrayList<>(List.of(FFMPEG_TOOL, "-hide_banner", "-loglevel", "error", "-nostdin"));
        if (realTime) {
            // a short probe instead of -fflags nobuffer, which drops the packets read while probing (the first frames)
            cmd.addAll(List.of("-probesize", "32", "-analyzeduration", "0", "-flags", "low_delay"));
        }
        cmd.addAll(List.of("-f", decodePath.inputFormat, "-i", "pipe:0", "-an", "-fps_mode", "passthrough"));
        addEncoderArgs(cmd);
        process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        processInput = process.getOutputStream();
        processInput.write(parameterSets());
        final InputStream out = process.getInputStream();
        final boolean jpeg = values.outputCodec == Codec.JPEG;
        readerThread = new Thread(() -> readOutput(out, jpeg), "video-codec-pipeline");
        readerThread.setDaemon(true);
        readerThread.start();
        if (jpeg) {
            listener.encoderReady(false);
        }
    }

    /**
     * The output arguments of the ffmpeg command: scaling and the encoder's fixed settings (the
     * same for every request, so that a DASH init segment's configuration fits the segments').
     */
    private void addEncoderArgs(List<String> cmd) {
        cmd.addAll(List.of("-vf", String.format(Locale.ROOT, "scale=%d:%d", even(values.finalWidth), even(values.finalHeight))));
        if (values.outputCodec == Codec.JPEG) {
            cmd.addAll(List.of("-c:v", "mjpeg", "-q:v", "3", "-f", "image2pipe"));
        } else {
            cmd.addAll(List.of("-c:v", "libx264", "-preset", "veryfast", "-bf", "0", "-pix_fmt", "yuv420p"));
            if (liveEncoder) {
                cmd.addAll(List.of("-tune", "zerolatency"));
            }
            if (h264Profile != null) {
                cmd.addAll(List.of("-profile:v", h264Profile));
            }
            if (values instanceof VideoCodecValues.H264VideoCodecValues h264) {
                cmd.addAll(List.of("-b:v", String.valueOf(h264.bitRateBits), "-r", String.format(Locale.ROOT, "%.3f", h264.cfrFps)));
            }
            cmd.addAll(List.of("-bsf:v", "h264_metadata=aud=insert", "-f", "h264"));
        }
        cmd.add("pipe:1");
    }

    /**
     * Makes the encoder's H.264 decoder configuration ({@link #getEncoderMeta}) when no frame has
     * been encoded: one black frame is encoded with the same settings, so the parameter sets are
     * those the frames' encoder makes.
     */
    public void makeEncoderMeta() {
        synchronized (this) {
            if (values.outputCodec != Codec.H264 || avcC != null || disposed) {
                return;
            }
        }
        List<String> cmd = new ArrayList<>(List.of(FFMPEG_TOOL, "-hide_banner", "-loglevel", "error", "-nostdin",
                "-f", "lavfi", "-i", String.format(Locale.ROOT, "color=c=black:s=%dx%d", even(values.finalWidth), even(values.finalHeight)),
                "-frames:v", "1"));
        addEncoderArgs(cmd);
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = p.getInputStream().readAllBytes();
            p.waitFor();
            toMp4Sample(out);
        } catch (IOException e) {
            LOG.warn("Making the video encoder configuration: %s", e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The length of the NAL unit lengths in MP4 samples (from the avcC/hvcC record); 4 when unknown. */
    private int nalLengthSize() {
        byte[] cd = decodePath.metadata.codecData;
        if (cd != null && cd.length > 22 && cd[0] == 1 && decodePath.metadata.codec == Codec.H265) {
            return (cd[21] & 3) + 1;
        }
        return cd != null && cd.length > 4 && cd[0] == 1 ? (cd[4] & 3) + 1 : 4;
    }

    private static boolean isAnnexB(byte[] d) {
        return d.length > 3 && d[0] == 0 && d[1] == 0 && (d[2] == 1 || (d[2] == 0 && d[3] == 1));
    }

    /**
     * Whether the frame is a series of NAL units each after its length (of lengthSize bytes) that
     * ends with the frame.
     */
    private static boolean isLengthPrefixed(byte[] frame, int lengthSize) {
        int p = 0;
        while (p + lengthSize <= frame.length) {
            long len = 0;
            for (int i = 0; i < lengthSize; i++) {
                len = (len << 8) | (frame[p + i] & 0xff);
            }
            p += lengthSize;
            if (len <= 0 || len > frame.length - p) {
                return false;
            }
            p += (int) len;
        }
        return p == frame.length;
    }

    /**
     * H.264/H.265 frames of MP4 sources hold length-prefixed NAL units; the ffmpeg demuxer reads
     * them after start codes. Other frames are given as they are. (A length of 256 to 511 begins
     * like a start code, so a frame whose lengths add up is taken as length-prefixed.)
     */
    private byte[] annexB(byte[] frame) {
        Codec codec = decodePath.metadata.codec;
        int lengthSize = nalLengthSize();
        if ((codec != Codec.H264 && codec != Codec.H265) || (isAnnexB(frame) && !isLengthPrefixed(frame, lengthSize))) {
            return frame;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length + 16);
        int p = 0;
        while (p + lengthSize <= frame.length) {
            int len = 0;
            for (int i = 0; i < lengthSize; i++) {
                len = (len << 8) | (frame[p + i] & 0xff);
            }
            p += lengthSize;
            if (len <= 0 || len > frame.length - p) {
                break;
            }
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
            out.write(frame, p, len);
            p += len;
        }
        return out.toByteArray();
    }

    /**
     * The parameter sets of the source's decoder configuration (avcC or hvcC record, or Annex B
     * data) after start codes, given before the first frame; empty for other codecs.
     */
    private byte[] parameterSets() {
        byte[] cd = decodePath.metadata.codecData;
        Codec codec = decodePath.metadata.codec;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (cd == null || (codec != Codec.H264 && codec != Codec.H265)) {
            return out.toByteArray();
        }
        if (isAnnexB(cd)) {
            return cd;
        }
        if (codec == Codec.H264) {
            H264ExtraData ed = H264ExtraData.fromCodecExtraData(cd);
            if (ed != null) {
                for (ByteBuffer nal : ed.getNals()) {
                    out.write(new byte[] {0, 0, 0, 1}, 0, 4);
                    byte[] b = new byte[nal.remaining()];
                    nal.get(b);
                    out.write(b, 0, b.length);
                }
            }
            return out.toByteArray();
        }
        // hvcC: 22 bytes, then arrays of NAL units (type, count, then each length and unit)
        int p = 22;
        if (cd.length <= p) {
            return out.toByteArray();
        }
        int arrays = cd[p++] & 0xff;
        for (int a = 0; a < arrays && p + 3 <= cd.length; a++) {
            int count = ((cd[p + 1] & 0xff) << 8) | (cd[p + 2] & 0xff);
            p += 3;
            for (int n = 0; n < count && p + 2 <= cd.length; n++) {
                int len = ((cd[p] & 0xff) << 8) | (cd[p + 1] & 0xff);
                p += 2;
                if (len > cd.length - p) {
                    return out.toByteArray();
                }
                out.write(new byte[] {0, 0, 0, 1}, 0, 4);
                out.write(cd, p, len);
                p += len;
            }
        }
        return out.toByteArray();
    }

    private static int even(int v) {
        return Math.max(2, v & ~1);
    }

    private void readOutput(InputStream in, boolean jpeg) {
        ByteArrayOutputStream current = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[65536];
            // the last three bytes read, newest in p1
            int p3 = -1, p2 = -1, p1 = -1;
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    int b = buf[i] & 0xff;
                    current.write(b);
                    if (jpeg) {
                        // a JPEG ends with FF D9
                        if (p1 == 0xff && b == 0xd9) {
                            emit(current.toByteArray(), true);
                            current.reset();
                        }
                    } else if (p3 == 0 && p2 == 0 && p1 == 1 && (b & 0x1f) == 9) {
                        // an access unit delimiter NAL starts a new access unit: cut before its start code
                        byte[] all = current.toByteArray();
                        int cut = all.length - 4;
                        if (cut > 0 && all[cut - 1] == 0) {
                            cut--;
                        }
                        if (cut > 0) {
                            byte[] frame = java.util.Arrays.copyOf(all, cut);
                            current.reset();
                            current.write(all, cut, all.length - cut);
                            emit(frame, isIdr(frame));
                        }
                    }
                    p3 = p2;
                    p2 = p1;
                    p1 = b;
                }
            }
            if (!jpeg && current.size() > 0) {
                byte[] frame = current.toByteArray();
                emit(frame, isIdr(frame));
            }
            if (isCurrentReader()) {
                listener.handleLastDecodeFrameComplete(false);
            }
        } catch (IOException e) {
            if (isCurrentReader()) {
                listener.setError(500, "Video pipeline output failed: " + e.getMessage());
            }
        }
    }

    private static boolean isIdr(byte[] au) {
        for (int i = 0; i + 3 < au.length; i++) {
            if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1 && (au[i + 3] & 0x1f) == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * The H.264 decoder configuration (an MP4 avcC record) once the encoder has produced its
     * parameter sets; null before, and for other codecs.
     */
    public synchronized ByteBuffer getEncoderMeta() {
        return avcC == null ? null : ByteBuffer.wrap(avcC).asReadOnlyBuffer();
    }

    private byte[] avcC;

    /** The NAL units of an Annex B access unit. */
    private static List<byte[]> nalUnits(byte[] au) {
        List<byte[]> result = new ArrayList<>();
        int i = 0;
        int start = -1;
        while (i + 2 < au.length) {
            if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1) {
                if (start >= 0) {
                    int end = i;
                    while (end > start && au[end - 1] == 0) {
                        end--;
                    }
                    result.add(java.util.Arrays.copyOfRange(au, start, end));
                }
                i += 3;
                start = i;
            } else {
                i++;
            }
        }
        if (start >= 0 && start < au.length) {
            result.add(java.util.Arrays.copyOfRange(au, start, au.length));
        }
        return result;
    }

    /**
     * Turns an Annex B access unit into MP4 form (4-byte lengths before each NAL unit), leaving
     * out delimiters and parameter sets; the first parameter sets seen make the avcC record.
     */
    private byte[] toMp4Sample(byte[] au) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(au.length + 16);
        byte[] sps = null;
        byte[] pps = null;
        for (byte[] nal : nalUnits(au)) {
            if (nal.length == 0) {
                continue;
            }
            int type = nal[0] & 0x1f;
            if (type == 7) {
                sps = nal;
            } else if (type == 8) {
                pps = nal;
            } else if (type != 9) {
                out.write(nal.length >>> 24);
                out.write(nal.length >>> 16);
                out.write(nal.length >>> 8);
                out.write(nal.length);
                out.write(nal, 0, nal.length);
            }
        }
        boolean first = false;
        synchronized (this) {
            if (avcC == null && sps != null && pps != null && sps.length >= 4) {
                ByteArrayOutputStream c = new ByteArrayOutputStream();
                c.write(1);
                c.write(sps[1]);
                c.write(sps[2]);
                c.write(sps[3]);
                c.write(0xff);
                c.write(0xe1);
                c.write(sps.length >>> 8);
                c.write(sps.length);
                c.write(sps, 0, sps.length);
                c.write(1);
                c.write(pps.length >>> 8);
                c.write(pps.length);
                c.write(pps, 0, pps.length);
                avcC = c.toByteArray();
                first = true;
            }
        }
        if (first) {
            listener.encoderReady(false);
        }
        return out.toByteArray();
    }

    private void emit(byte[] frame, boolean syncPoint) {
        if (values.outputCodec == Codec.H264) {
            frame = toMp4Sample(frame);
            if (frame.length == 0) {
                return;
            }
        }
        double ts;
        int seq;
        boolean display;
        synchronized (this) {
            if (disposed || Thread.currentThread() != readerThread) {
                return;
            }
            PendingFrame p = pendingFrames.poll();
            ts = p != null ? p.timestamp : startTimestamp;
            seq = p != null ? p.displaySeq : framesOut;
            framesOut++;
            display = p == null || p.output;
        }
        if (trimEnd > trimStart && (ts < trimStart || ts > trimEnd)) {
            return;
        }
        listener.beforeWriteProcessedFrame(false, null);
        listener.handleProcessedFrame(ByteBuffer.wrap(frame), FrameFlags.forVideoPassthrough(syncPoint, display), ts, seq, null);
    }

    private void stopProcess() {
        if (process != null) {
            process.destroyForcibly();
            process = null;
            processInput = null;
            readerThread = null;
            pendingFrames.clear();
            framesOut = framesIn;
        }
    }

    /** Whether the calling thread reads the output of the running process of this pipeline. */
    private synchronized boolean isCurrentReader() {
        return !disposed && Thread.currentThread() == readerThread;
    }

    @Override
    public boolean isDecoder() {
        return true;
    }

    @Override
    public boolean isEncoder() {
        return true;
    }

    @Override
    public synchronized boolean isIdle() {
        return disposed || process == null;
    }

    @Override
    public void free() {
        dispose();
    }

    @Override
    public String describe() {
        return "video pipeline " + (decodePath != null ? decodePath.inputFormat : "?") + " -> " + values.outputCodec
                + " " + values.finalWidth + "x" + values.finalHeight + (noRecycle ? " (no recycle)" : "");
    }
}
