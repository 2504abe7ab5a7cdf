/*
 * Opens read access to one stored file of an export: the constructor locks the spec's original
 * file when it has one, else the video file, and gets a temp access to it whose local path both
 * ffmpeg and ffprobe read. The ffprobe output is fetched on the first stream question and cached,
 * and every stream query picks the spec's video or audio stream from it. The MP4 box reading for
 * the channel mode works on the same local file. The accessor must be closed, which releases the
 * temp access before the lock.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.importer.FfProbeJsonOutput;
import com.albenex.pss.importer.FfProbeResponse;
import com.albenex.pss.importer.FfProbeRunner;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.Mp4TrackMetadataInfo;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4BoxParser;
import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Read access to the file an export task reads (the original when the spec names one, else the
 * video): a local copy or the file itself for as long as the accessor is open, and what ffprobe
 * tells of its streams.
 * <p>
 * "Converted on ingest" is taken to mean the stored video is interlaced (the export then
 * deinterlaces it).
 */
public class ExportVideoFileAccessor implements AutoCloseable {

    private static final Log LOG = Log.makeLog();

    private final ExportTaskHelper helper;
    private final ExportVideoFileSpec spec;
    private LockedFileStoreFile storeFile;
    private FileStoreTempAccess access;
    private FfProbeJsonOutput probe;

    /**
     * The lock is taken before the temp access is opened. If either step fails, close() releases
     * whatever was acquired, so the caller never gets a half-open accessor. Checked exceptions
     * other than IOException are wrapped in an IOException that names the file.
     */
    ExportVideoFileAccessor(ExportTaskHelper helper, ExportVideoFileSpec spec) throws IOException {
        this.helper = helper;
        this.spec = spec;
        DeviceFile file = spec.originalFile != null ? spec.originalFile : spec.videoFile;
        try {
            storeFile = helper.getLogic().fileStorageLogic().getLockedStoreFile(file, false);
            access = storeFile.getTempAccess();
        } catch (IOException e) {
            close();
            throw e;
        } catch (Exception e) {
            close();
            throw new IOException("Cannot read " + file.getName() + ": " + e.getMessage(), e);
        }
    }

    public ExportVideoFileSpec getSpec() {
        return spec;
    }

    /** The path ffmpeg reads. */
    public String getLocalPath() {
        return access.getLocalFile().getPath();
    }

    /**
     * ffprobe runs at most once per accessor on success; the method is synchronized so concurrent
     * callers share that one run. A failed run caches nothing, so the next call tries ffprobe
     * again.
     */
    private synchronized FfProbeJsonOutput probe() throws IOException, InterruptedException {
        if (probe == null) {
            FfProbeResponse r = FfProbeRunner.runFfprobe(helper.getInitSettings().getFfprobeTool(), getLocalPath(), null, false);
            if (r.output == null) {
                throw new IOException("Cannot probe " + getLocalPath() + ": " + r.error);
            }
            probe = r.output;
        }
        return probe;
    }

    /**
     * Streams are matched on ffprobe's codec_type, for example "video" or "audio"; a probe with no
     * stream list gives an empty result.
     */
    private List<FfProbeJsonOutput.Stream> streams(String type) throws IOException, InterruptedException {
        List<FfProbeJsonOutput.Stream> result = new ArrayList<>();
        if (probe().streams != null) {
            for (FfProbeJsonOutput.Stream s : probe().streams) {
                if (type.equals(s.codec_type)) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    private FfProbeJsonOutput.Stream videoStream() throws IOException, InterruptedException {
        List<FfProbeJsonOutput.Stream> v = streams("video");
        if (v.isEmpty()) {
            return null;
        }
        // The requested index is clamped into range: with two video streams, an index of 3 picks
        // stream 1 and an index of -1 picks stream 0.
        return v.get(Math.max(0, Math.min(spec.videoStreamIndex, v.size() - 1)));
    }

    private FfProbeJsonOutput.Stream audioStream() throws IOException, InterruptedException {
        List<FfProbeJsonOutput.Stream> a = streams("audio");
        if (a.isEmpty()) {
            return null;
        }
        return a.get(Math.max(0, Math.min(spec.audioStreamIndex, a.size() - 1)));
    }

    public boolean hasVideo() throws IOException, InterruptedException {
        FfProbeJsonOutput.Stream v = videoStream();
        // A stream without a disposition counts as video. A stream flagged as a still image counts
        // only when the video file itself is a still.
        return v != null && (v.disposition == null || v.disposition.still_image == 0 || spec.videoFile.isStill());
    }

    public boolean hasAudio() throws IOException, InterruptedException {
        return audioStream() != null;
    }

    public boolean isMono() throws IOException, InterruptedException {
        FfProbeJsonOutput.Stream a = audioStream();
        // Only exactly one channel counts as mono; no audio stream gives false.
        return a != null && a.channels == 1;
    }

    /**
     * The channel mode of the file's audio (an attenuated channel of some devices), as the MP4's PSS
     * compatibility box records it (Mp4IncrementalBuilder writes it, Mp4TrackMetadataInfo reads it);
     * NORMAL for other files and when the file cannot be read.
     */
    public AudioStreamChannelMode getAudioChannelMode() {
        DeviceFile file = spec.originalFile != null ? spec.originalFile : spec.videoFile;
        if (PssFileType.fromFileName(file.getName()) != PssFileType.MP4) {
            return AudioStreamChannelMode.NORMAL;
        }
        // The channel mode is read from the movie box of the same local file that ffmpeg reads.
        try (IsoFile iso = new IsoFile(new FileDataSourceImpl(access.getLocalFile()), Mp4BoxParser.get())) {
            Mp4TrackMetadataInfo meta = new Mp4TrackMetadataInfo();
            meta.processMovieBox(iso.getMovieBox());
            AudioStreamMetadata audio = meta.getDefaultAudioMeta();
            return audio == null ? AudioStreamChannelMode.NORMAL : audio.channelMode;
        } catch (IOException | RuntimeException e) {
            LOG.warn("Cannot read the audio channel mode of %s: %s", getLocalPath(), e.getMessage());
            return AudioStreamChannelMode.NORMAL;
        }
    }

    public boolean wasConvertedOnIngest() throws IOException, InterruptedException {
        FfProbeJsonOutput.Stream v = videoStream();
        // A field order such as "tt" or "bb" counts as interlaced. A missing field order,
        // "progressive" or "unknown" gives false.
        return v != null && v.field_order != null && !"progressive".equals(v.field_order) && !"unknown".equals(v.field_order);
    }

    /** The video stream's metadata, null when there is no video. */
    public VideoStreamMetadata getVideoMetadata() throws IOException, InterruptedException {
        FfProbeJsonOutput.Stream v = videoStream();
        if (v == null) {
            return null;
        }
        // ffprobe's names "hevc" and "mjpeg" are mapped to "H265" and "JPEG"; every other codec
        // name is passed through unchanged.
        Codec codec = Codec.forName("hevc".equals(v.codec_name) ? "H265" : "mjpeg".equals(v.codec_name) ? "JPEG" : v.codec_name);
        // The video file's own frame rate is used when positive; zero or negative falls back to
        // 25.
        double fps = spec.videoFile.getFps() > 0 ? spec.videoFile.getFps() : 25.0;
        VideoStreamMetadata md = new VideoStreamMetadata(codec, new Dimension(v.width, v.height), null, fps, null);
        // The bitrate is computed only when both duration and size are positive, which avoids
        // dividing by zero. For example, a size of 10,000,000 and a duration of 40 give 10,000,000
        // × 8 / 40 = 2,000,000.
        if (probe().format != null && probe().format.duration > 0 && probe().format.size > 0) {
            md.setBps(probe().format.size * 8.0 / probe().format.duration);
        }
        return md;
    }

    @Override
    public void close() {
        // Fields are nulled after closing, so a second close, as on the constructor's failure
        // path, does nothing.
        if (access != null) {
            access.close();
            access = null;
        }
        if (storeFile != null) {
            storeFile.close();
            storeFile = null;
        }
    }
}
