/*
 * Runs one ffmpeg process per pipeline, started lazily under the object's lock by the first frame,
 * or by inputFinished when encoder metadata is wanted; startProcess also fills encoderMeta and
 * signals encoderReady. The caller's thread writes each source frame to the process's stdin, while
 * a daemon thread started with the process cuts stdout into output frames and hands them to the
 * request through emit. Closing stdin in inputFinished lets the process end its output, after
 * which the reader reports completion. Both threads share the disposed flag and the lock, so once
 * dispose kills the process no further frames or errors reach the request.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp3.MpegAudioFrameInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Transcodes a media request's audio with an ffmpeg process (see {@link VideoCodecPipeline} for
 * why ffmpeg): the source frames are written to its stdin (AAC frames get ADTS headers made from
 * the source's AudioSpecificConfig; PCM, A-law, µ-law and MP3 are written as they are) and the
 * encoded frames read back: AAC as ADTS (headers stripped; the encoder meta is the
 * AudioSpecificConfig), MP3 (libmp3lame) in whole frames, 16-bit PCM in frames of samplesPerFrame
 * samples. Other output codecs are refused. The per-frame audio redaction arguments are not applied (see VideoCodecPipeline).
 */
public class MediaRequestAudioCodecPipeline implements IAudioCodecPipeline, CodecManager.CodecContext {

    private static final Log LOG = Log.makeLog();
    /**
     * ADTS and AudioSpecificConfig sampling-frequency index table: a rate's position is the 4-bit
     * index written into headers, e.g. 48000 is index 3.
     */
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final CodecPipelineListener request;
    private final CodecManager codecManager;
    private final AudioOutputCodecValues values;
    private final AudioStreamMetadata input;
    private final AudioTranscodeTimingAdjustment timing;
    private final boolean noRecycle;
    private Process process;
    private OutputStream processInput;
    private int framesIn;
    private int framesOut;
    private byte[] encoderMeta;
    /**
     * Volatile because the catch blocks and the reader thread read it without holding the lock.
     */
    private volatile boolean disposed;

    public MediaRequestAudioCodecPipeline(CodecPipelineListener request, CodecManager codecManager, AudioOutputCodecValues values,
            AudioStreamMetadata input, AudioTranscodeTimingAdjustment timing, boolean noRecycle) {
        this.request = request;
        this.codecManager = codecManager;
        this.values = values;
        this.input = input;
        this.timing = timing;
        this.noRecycle = noRecycle;
        if (codecManager != null) {
            // Registering makes the pipeline appear in the manager's status and lets the manager
            // free it through free(), which disposes it.
            codecManager.addContext(this);
        }
    }

    private static int aacRateIndex(int rate) {
        for (int i = 0; i < AAC_RATES.length; i++) {
            if (AAC_RATES[i] == rate) {
                return i;
            }
        }
        // An unlisted rate falls back to index 4, i.e. 44100 Hz.
        return 4;
    }

    private List<String> inputArgs() {
        // Raw formats (PCM, A-law, µ-law) carry no header, so ffmpeg is told the rate and channel
        // count from the metadata; AAC arrives as ADTS and MP3 frames carry their own headers.
        return switch (input.codec) {
            case AAC -> List.of("-f", "aac");
            case PCM_S16LE -> List.of("-f", "s16le", "-ar", String.valueOf(input.sampleRate), "-ac", String.valueOf(input.channels));
            case ALAW -> List.of("-f", "alaw", "-ar", String.valueOf(input.sampleRate), "-ac", String.valueOf(input.channels));
            case ULAW -> List.of("-f", "mulaw", "-ar", String.valueOf(input.sampleRate), "-ac", String.valueOf(input.channels));
            case MP3 -> List.of("-f", "mp3");
            default -> throw new IllegalArgumentException("Cannot decode audio " + input.codec);
        };
    }

    private List<String> outputArgs() {
        List<String> o = new ArrayList<>(List.of("-ar", String.valueOf(values.sampleRate), "-ac", String.valueOf(values.outputChannels)));
        if (values.outputCodec == Codec.AAC) {
            // A bit rate of 0 or less falls back to 128 kb/s; ADTS output is what gives readOutput
            // its frame boundaries.
            o.addAll(List.of("-c:a", "aac", "-b:a", String.valueOf(values.bitRate > 0 ? values.bitRate : 128000), "-f", "adts"));
        } else if (values.outputCodec == Codec.PCM_S16LE) {
            o.addAll(List.of("-f", "s16le"));
        } else if (values.outputCodec == Codec.MP3) {
            // The Xing and ID3v2 tags are switched off to keep stdout to audio frames only.
            o.addAll(List.of("-c:a", "libmp3lame", "-b:a", String.valueOf(values.bitRate > 0 ? values.bitRate : 128000),
                    "-write_xing", "0", "-id3v2_version", "0", "-f", "mp3"));
        } else {
            throw new IllegalArgumentException("Cannot encode audio to " + values.outputCodec);
        }
        return o;
    }

    private void startProcess() throws IOException {
        List<String> cmd = new ArrayList<>(List.of(VideoCodecPipeline.FFMPEG_TOOL, "-hide_banner", "-loglevel", "error", "-nostdin"));
        cmd.addAll(inputArgs());
        cmd.addAll(List.of("-i", "pipe:0", "-vn"));
        cmd.addAll(outputArgs());
        cmd.add("pipe:1");
        // stderr is discarded, and with -loglevel error and -nostdin ffmpeg neither prints
        // progress nor treats the stdin that carries the audio as interactive input.
        process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        processInput = process.getOutputStream();
        InputStream out = process.getInputStream();
        // The reader must run before any write, otherwise a full stdout pipe would stall ffmpeg
        // and then the writes; as a daemon it does not keep the JVM alive.
        Thread t = new Thread(() -> readOutput(out), "audio-codec-pipeline");
        t.setDaemon(true);
        t.start();
        if (values.outputCodec == Codec.AAC) {
            // A two-byte AudioSpecificConfig: 5-bit object type 2 (AAC LC), 4-bit rate index,
            // 4-bit channel count. For 48000 Hz stereo: 0x1000 | 3<<7 | 2<<3 = 0x1190, giving
            // bytes 0x11 0x90.
            int config = (2 << 11) | (aacRateIndex(values.sampleRate) << 7) | (values.outputChannels << 3);
            encoderMeta = new byte[] {(byte) (config >> 8), (byte) config};
        }
        // Reached only when the process starts, so encoderReady fires once per pipeline.
        request.encoderReady(true);
    }

    /** The source frame with an ADTS header when it is raw AAC. */
    private byte[] inputBytes(ByteBuffer frame) {
        byte[] data = new byte[frame.remaining()];
        frame.duplicate().get(data);
        // Frames that already begin with the 12-bit ADTS sync word, and all non-AAC input, are
        // written unchanged.
        if (input.codec != Codec.AAC || (data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xf0) == 0xf0)) {
            return data;
        }
        byte[] asc = input.codecData;
        // ADTS stores the profile as the audio object type minus one; without a usable config the
        // header assumes LC (1) and takes rate and channels from the metadata.
        int profile = asc != null && asc.length >= 2 ? ((asc[0] & 0xff) >> 3) - 1 : 1;
        int rateIndex = asc != null && asc.length >= 2 ? ((asc[0] & 7) << 1) | ((asc[1] & 0xff) >> 7) : aacRateIndex(input.sampleRate);
        int channels = asc != null && asc.length >= 2 ? ((asc[1] & 0xff) >> 3) & 0xf : input.channels;
        // The 13-bit ADTS frame length counts the 7-byte header as well as the payload.
        int len = data.length + 7;
        byte[] out = new byte[len];
        out[0] = (byte) 0xff;
        // Ends the sync word and sets MPEG-4, layer 0 and protection absent, meaning no CRC, hence
        // the 7-byte header.
        out[1] = (byte) 0xf1;
        out[2] = (byte) (((profile & 3) << 6) | ((rateIndex & 0xf) << 2) | ((channels >> 2) & 1));
        out[3] = (byte) (((channels & 3) << 6) | ((len >> 11) & 3));
        out[4] = (byte) ((len >> 3) & 0xff);
        // Buffer fullness is 0x7FF (all ones) spread over bytes 5 and 6; the low two bits of byte
        // 6 say one raw data block per frame.
        out[5] = (byte) (((len & 7) << 5) | 0x1f);
        out[6] = (byte) 0xfc;
        System.arraycopy(data, 0, out, 7, data.length);
        return out;
    }

    @Override
    public void processAudioFrame(double frameDisplayTime, ByteBuffer frame, FilterFrameInfo ffi, DataWrittenListener onWritten) {
        try {
            OutputStream stdin;
            // Only the lazy start and the count are under the lock; the write below happens
            // outside it so the reader thread can take the lock in emit while a write waits on a
            // full pipe.
            synchronized (this) {
                if (disposed) {
                    return;
                }
                if (process == null) {
                    startProcess();
                }
                stdin = processInput;
                framesIn++;
            }
            stdin.write(inputBytes(frame));
            stdin.flush();
        } catch (IOException | RuntimeException e) {
            // After dispose the killed process makes writes fail; those errors are expected and
            // not reported.
            if (!disposed) {
                LOG.error(e, "Audio pipeline failed");
                request.setError(500, "Audio pipeline failed: " + e.getMessage());
            }
        } finally {
            if (onWritten != null) {
                // Called even when the frame was dropped or the write failed, so the caller is not
                // left waiting.
                onWritten.dataWritten();
            }
        }
    }

    private void readOutput(InputStream in) {
        try {
            if (values.outputCodec == Codec.AAC) {
                byte[] header = new byte[7];
                while (in.readNBytes(header, 0, 7) == 7) {
                    // 13-bit frame length from bytes 3 to 5, header included.
                    int len = ((header[3] & 3) << 11) | ((header[4] & 0xff) << 3) | ((header[5] & 0xff) >> 5);
                    // A protection_absent bit of 0 means a 2-byte CRC follows the 7 header bytes;
                    // it is read and dropped so only the raw payload is emitted.
                    int headerLen = (header[1] & 1) == 0 ? 9 : 7;
                    if (headerLen == 9) {
                        in.readNBytes(2);
                    }
                    // At end of stream a short read yields a shorter payload, which is still
                    // emitted.
                    byte[] payload = in.readNBytes(Math.max(0, len - headerLen));
                    emit(payload);
                }
            } else if (values.outputCodec == Codec.MP3) {
                // whole MPEG audio frames, header included; bytes before a valid header are skipped
                MpegAudioFrameInfo info = new MpegAudioFrameInfo();
                byte[] header = new byte[4];
                int got = in.readNBytes(header, 0, 4);
                while (got == 4) {
                    int h = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
                    // frameSize above 4 rules out a header-only match; on a miss the window slides
                    // one byte to look for the next header.
                    if (info.parse(h) && info.frameSize > 4) {
                        byte[] frame = new byte[info.frameSize];
                        System.arraycopy(header, 0, frame, 0, 4);
                        // A truncated last frame ends the loop without being emitted.
                        if (in.readNBytes(frame, 4, frame.length - 4) < frame.length - 4) {
                            break;
                        }
                        emit(frame);
                        got = in.readNBytes(header, 0, 4);
                    } else {
                        System.arraycopy(header, 1, header, 0, 3);
                        // At end of stream the one-byte read returns 0, so got becomes 3 and the
                        // loop stops.
                        got = 3 + in.readNBytes(header, 3, 1);
                    }
                }
            } else {
                // Frames hold samplesPerFrame 16-bit samples per channel: samplesPerFrame 1 in
                // stereo gives 4 bytes. readNBytes blocks until the buffer is full or the stream
                // ends, so only the last read can be short, and that remainder is emitted as a
                // smaller final frame.
                int frameBytes = Math.max(1, values.samplesPerFrame) * Math.max(1, values.outputChannels) * 2;
                ByteArrayOutputStream pending = new ByteArrayOutputStream();
                byte[] buf = new byte[frameBytes];
                int n;
                while ((n = in.readNBytes(buf, 0, frameBytes)) > 0) {
                    pending.write(buf, 0, n);
                    if (n == frameBytes) {
                        emit(pending.toByteArray());
                        pending.reset();
                    }
                }
                if (pending.size() > 0) {
                    emit(pending.toByteArray());
                }
            }
            // Stdout ends once ffmpeg exits after its stdin is closed, so this reports that all
            // input has been encoded.
            if (!disposed) {
                request.handleLastDecodeFrameComplete(true);
            }
        } catch (IOException e) {
            if (!disposed) {
                request.setError(500, "Audio pipeline output failed: " + e.getMessage());
            }
        }
    }

    private void emit(byte[] frame) {
        int seq;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // framesOut doubles as the output sequence number.
            seq = framesOut++;
        }
        // With null listeners the pipeline is not told when earlier data or this frame has been
        // written.
        request.beforeWriteProcessedFrame(true, null);
        // the request gives transcoded audio its timestamps (see AudioTranscodedFrameTimestampGenerator)
        request.handleProcessedFrame(ByteBuffer.wrap(frame), FrameFlags.AUDIO, timing.audioReadEncodeStart, seq, null);
    }

    @Override
    public synchronized void inputFinished(boolean needEncoderMeta) {
        try {
            // Closing stdin makes ffmpeg flush and exit; completion is then reported by the reader
            // thread, not here.
            if (processInput != null) {
                processInput.close();
            } else {
                if (needEncoderMeta && !disposed) {
                    // With no frames given, the process is started only to produce encoderMeta and
                    // encoderReady, then its input is closed at once so it ends with no output.
                    startProcess();
                    processInput.close();
                } else {
                    // No process was started and no metadata is wanted, so completion is reported
                    // directly.
                    request.handleLastDecodeFrameComplete(true);
                }
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("Finishing audio pipeline: %s", e.getMessage());
            // Completion is still reported on failure so the request does not wait on a reader
            // that may never finish.
            request.handleLastDecodeFrameComplete(true);
        }
    }

    @Override
    public synchronized int getFramesInCodec() {
        // One input frame can give several output frames or none yet, so the difference is clamped
        // at 0.
        return Math.max(0, framesIn - framesOut);
    }

    @Override
    public synchronized ByteBuffer getEncoderMeta() {
        return encoderMeta == null ? null : ByteBuffer.wrap(encoderMeta).asReadOnlyBuffer();
    }

    @Override
    public void dispose() {
        synchronized (this) {
            // A second call returns early, so the manager is told only once.
            if (disposed) {
                return;
            }
            disposed = true;
            if (process != null) {
                // Killing the process ends the reader thread's stream; disposed keeps the
                // resulting error or completion from reaching the request.
                process.destroyForcibly();
                process = null;
            }
        }
        if (codecManager != null) {
            codecManager.removeContext(this);
        }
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
        // A pipeline whose first frame has not yet arrived counts as idle, so the manager's
        // freeIdleContexts can dispose it, after which its frames are dropped.
        return disposed || process == null;
    }

    @Override
    public void free() {
        dispose();
    }

    @Override
    public String describe() {
        return "audio pipeline " + input.codec + " -> " + values.outputCodec + (noRecycle ? " (no recycle)" : "");
    }
}
