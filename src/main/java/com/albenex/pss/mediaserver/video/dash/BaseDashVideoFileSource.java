/*
 * Reads a DASH recording through a shared, lazily loaded manifest. The first request reads and
 * parses the MPD and builds the video and audio Representations (init file plus timed segment
 * list). It then reads the video init and first segment, and the audio init, to build the
 * metadata; loaded stores the result or error and runs every request queued in the meantime.
 * readFrames walks the segments overlapping the requested range one at a time, reading init plus
 * media for each and emitting its samples under flow control. Passthrough requests hand the
 * subclass's segment streams out directly.
 */
package com.albenex.pss.mediaserver.video.dash;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.H264ExtraData;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Mp4TrackImpl;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * A recording stored as DASH: an MPD manifest naming, for the video and the audio, an init segment
 * and fragmented MP4 media segments (SegmentTemplate with a duration or a SegmentTimeline). The
 * segments are read through the subclass; frames are taken from the segments covering a read, and
 * the stored segments can also be sent as they are (passthrough).
 */
public abstract class BaseDashVideoFileSource implements RandomAccessVideoSource {

    private static final Log LOG = Log.makeLog();

    /**
     * Read-frame flag bits: audio stream, video stream and sync frame.
     */
    private static final int READ_AUDIO = 1;
    private static final int READ_VIDEO = 2;
    private static final int FRAME_SYNC = 0x20;

    /**
     * Chooses the audio representation by its name (label, language or id); null takes the first.
     */
    public interface AudioStreamSelector {
        /**
         * Called with a label, a language or a representation id in turn; true selects that audio
         * set.
         */
        boolean select(String name);
    }

    /** One segment: its file and its place in the recording. */
    static class Segment {
        final String filename;
        /**
         * Start and duration in seconds from the start of the recording.
         */
        final double start;
        final double duration;

        Segment(String filename, double start, double duration) {
            this.filename = filename;
            this.start = start;
            this.duration = duration;
        }
    }

    /** The segments of one representation. */
    static class Representation {
        /**
         * File name of the init segment, with its template variables filled in.
         */
        String init;
        final List<Segment> segments = new ArrayList<>();
    }

    protected final MediaServerStream manifestStream;
    protected final VideoSourceExternalMetadata externalMetadata;
    private final AudioStreamSelector audioSelector;

    /**
     * First video AdaptationSet in the manifest, or null when there is none.
     */
    private Representation video;
    /**
     * First audio set accepted by the selector, or null.
     */
    private Representation audio;
    /**
     * Seconds, from mediaPresentationDuration or else the end of the last segment.
     */
    private double duration;
    /**
     * Null until loading succeeds; while a load fails, error is set instead.
     */
    private VideoSourceMetadata metadata;
    private String error;
    private boolean loading;
    private final List<Runnable> waiting = new ArrayList<>();

    protected BaseDashVideoFileSource(MediaServerStream manifestStream, VideoSourceExternalMetadata externalMetadata,
            AudioStreamSelector audioSelector) {
        this.manifestStream = manifestStream;
        this.externalMetadata = externalMetadata;
        this.audioSelector = audioSelector;
    }

    /**
     * A stream of the named segment file of the video or the audio.
     */
    protected abstract MediaServerStream getSegmentStream(String filename, boolean isVideo);

    /**
     * Collects a whole stream into memory and calls done with the bytes and a null error, or with
     * null and the stream's error.
     */
    static void readAll(MediaServerStream stream, Metrics metrics, BiConsumer<byte[], String> done) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        stream.streamRead(0, null, new StreamReadReceiver() {
            @Override
            public void receiveData(long fileOffset, ByteBuffer data, ReceiveDataCompleteCallback callback) {
                byte[] b = new byte[data.remaining()];
                data.get(b);
                out.write(b, 0, b.length);
                callback.receiveDataComplete(false);
            }

            @Override
            public void finished(boolean eof, boolean stopped, String err) {
                done.accept(err == null ? out.toByteArray() : null, err);
            }
        }, metrics);
    }

    /** Runs the action once the manifest and the stream metadata are loaded (or have failed). */
    private void withManifest(Metrics metrics, Runnable action) {
        // Same single-load pattern as the cue loader: the first caller starts the chain read
        // manifest, parseManifest, loadStreamMetadata, loaded; every failure along it ends in
        // loaded(null, message), so queued actions always run.
        boolean start = false;
        boolean ready = false;
        synchronized (this) {
            if (metadata == null && error == null) {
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
            readAll(manifestStream, metrics, (data, err) -> {
                if (data == null) {
                    loaded(null, err != null ? err : "empty manifest");
                    return;
                }
                try {
                    parseManifest(data);
                } catch (Exception e) {
                    loaded(null, "Cannot parse DASH manifest: " + e.getMessage());
                    return;
                }
                // loaded is not called here: loadStreamMetadata calls it after its asynchronous
                // track reads.
                loadStreamMetadata(metrics);
            });
        } else if (ready) {
            action.run();
        }
    }

    /**
     * Publishes the outcome under the lock, then runs the queued actions outside it so they may
     * call back in.
     */
    private void loaded(VideoSourceMetadata meta, String err) {
        List<Runnable> toRun;
        synchronized (this) {
            metadata = meta;
            error = meta == null ? (err != null ? err : "no metadata") : null;
            loading = false;
            toRun = new ArrayList<>(waiting);
            waiting.clear();
        }
        if (meta == null) {
            LOG.info("Cannot read DASH recording %s: %s", manifestStream.getHashKey(), error);
        }
        toRun.forEach(Runnable::run);
    }

    /**
     * Fills duration, video and audio from the MPD; any exception is reported by withManifest as a
     * parse error.
     */
    private void parseManifest(byte[] data) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The parser rejects any DOCTYPE, so a manifest carrying one fails to parse.
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        Element mpd = doc.getDocumentElement();
        String mpdDuration = mpd.getAttribute("mediaPresentationDuration");
        if (!mpdDuration.isEmpty()) {
            // ISO-8601 duration, e.g. PT1M30.5S gives 90.5 seconds.
            duration = java.time.Duration.parse(mpdDuration).toNanos() / 1e9;
        }
        // Adaptation sets of every Period are taken in document order on one timeline; segment
        // times are not shifted per Period.
        for (Element set : children(mpd, "Period").stream().flatMap(p -> children(p, "AdaptationSet").stream()).toList()) {
            List<Element> reps = children(set, "Representation");
            if (reps.isEmpty()) {
                continue;
            }
            // Only the first Representation of a set is used.
            Element rep = reps.get(0);
            String kind = set.getAttribute("contentType");
            if (kind.isEmpty()) {
                // Without contentType, the part of mimeType before the slash is used, e.g.
                // video/mp4 gives video.
                String mime = set.getAttribute("mimeType").isEmpty() ? rep.getAttribute("mimeType") : set.getAttribute("mimeType");
                kind = mime.contains("/") ? mime.substring(0, mime.indexOf('/')) : mime;
            }
            if ("video".equals(kind) && video == null) {
                video = parseRepresentation(set, rep);
            } else if ("audio".equals(kind) && audio == null) {
                // The selector is tried on the label, then the language, then the first
                // representation's id; with no selector the first audio set wins.
                if (audioSelector == null || audioSelector.select(set.getAttribute("label"))
                        || audioSelector.select(set.getAttribute("lang")) || audioSelector.select(rep.getAttribute("id"))) {
                    audio = parseRepresentation(set, rep);
                }
            }
        }
        // A manifest with neither stream fails here and is reported as a parse error.
        if (video == null && audio == null) {
            throw new IllegalArgumentException("no video or audio representation");
        }
        // Fallback when the MPD gives no duration: the end of the later of the two last segments.
        if (duration <= 0) {
            for (Representation r : Arrays.asList(video, audio)) {
                if (r != null && !r.segments.isEmpty()) {
                    Segment last = r.segments.get(r.segments.size() - 1);
                    duration = Math.max(duration, last.start + last.duration);
                }
            }
        }
    }

    /**
     * Direct children only, compared by local name, or by tag name when the element has no local
     * name.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && name.equals(e.getLocalName() != null ? e.getLocalName() : e.getTagName())) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * The SegmentTemplate of the representation wins over the one on its adaptation set.
     */
    private Representation parseRepresentation(Element set, Element rep) {
        List<Element> templates = children(rep, "SegmentTemplate");
        if (templates.isEmpty()) {
            templates = children(set, "SegmentTemplate");
        }
        if (templates.isEmpty()) {
            throw new IllegalArgumentException("representation without SegmentTemplate");
        }
        Element t = templates.get(0);
        String id = rep.getAttribute("id");
        String bandwidth = rep.getAttribute("bandwidth");
        // timescale and startNumber default to 1 when absent.
        long timescale = t.getAttribute("timescale").isEmpty() ? 1 : Long.parseLong(t.getAttribute("timescale"));
        long number = t.getAttribute("startNumber").isEmpty() ? 1 : Long.parseLong(t.getAttribute("startNumber"));
        Representation r = new Representation();
        // The init name gets the start number and time 0.
        r.init = fill(t.getAttribute("initialization"), id, bandwidth, number, 0);
        String media = t.getAttribute("media");
        List<Element> timelines = children(t, "SegmentTimeline");
        if (!timelines.isEmpty()) {
            long time = 0;
            // Example: timescale 90000 with S t=0 d=90000 r=2 gives three 1 s segments at 0, 1 and
            // 2 s numbered 1, 2 and 3. An S without t continues from the previous end, and a
            // negative r adds no segment.
            for (Element s : children(timelines.get(0), "S")) {
                if (!s.getAttribute("t").isEmpty()) {
                    time = Long.parseLong(s.getAttribute("t"));
                }
                long d = Long.parseLong(s.getAttribute("d"));
                int repeat = s.getAttribute("r").isEmpty() ? 0 : Integer.parseInt(s.getAttribute("r"));
                for (int i = 0; i <= repeat; i++) {
                    r.segments.add(new Segment(fill(media, id, bandwidth, number++, time), (double) time / timescale, (double) d / timescale));
                    time += d;
                }
            }
        } else {
            // Template without a timeline: segments follow each other from 0 with only Number
            // advancing. Example: duration 4, timescale 1 and a 10 s recording give ceil(2.5) = 3
            // segments, 0 to 4, 4 to 8 and 8 to 10, the last one shortened. The 1e-6 keeps an
            // exact multiple such as 8 s from counting a third segment. With no presentation
            // duration yet, duration is still 0 and no segment is made.
            double segDuration = Double.parseDouble(t.getAttribute("duration")) / timescale;
            int count = segDuration > 0 ? (int) Math.ceil(duration / segDuration - 1e-6) : 0;
            for (int i = 0; i < count; i++) {
                r.segments.add(new Segment(fill(media, id, bandwidth, number++, 0), i * segDuration,
                        Math.min(segDuration, duration - i * segDuration)));
            }
        }
        return r;
    }

    /**
     * Fills DASH template variables. Example: $RepresentationID$/seg-$Number%05d$.m4s with id v1
     * and number 7 gives v1/seg-00007.m4s. A width format is ignored for the id, and $$ becomes $.
     */
    private static String fill(String template, String id, String bandwidth, long number, long time) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$(RepresentationID|Number|Time|Bandwidth)(%0(\\d+)d)?\\$").matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = switch (m.group(1)) {
                case "RepresentationID" -> id;
                case "Bandwidth" -> bandwidth;
                case "Number" -> Long.toString(number);
                default -> Long.toString(time);
            };
            if (m.group(3) != null && !"RepresentationID".equals(m.group(1))) {
                value = String.format("%0" + m.group(3) + "d", Long.parseLong(value));
            }
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString().replace("$$", "$");
    }

    /**
     * The track of a segment, with the init segment that describes it. The segment streams stay
     * open: their provider keeps them for the reads that follow (DashFileStoreSegmentProvider), or
     * they belong to the source's file (a zip's entries).
     */
    private void readTrack(Representation r, Segment segment, boolean isVideo, Metrics metrics, BiConsumer<Mp4TrackImpl, String> done) {
        // The init segment is read again for every track; the media segment is read only after it
        // succeeds.
        final MediaServerStream initStream = getSegmentStream(r.init, isVideo);
        readAll(initStream, metrics, (init, err) -> {
            if (init == null) {
                done.accept(null, err);
                return;
            }
            // Without a segment the track comes from the init alone, enough for the audio sample
            // entry.
            if (segment == null) {
                acceptTrack(init, null, done);
                return;
            }
            final MediaServerStream mediaStream = getSegmentStream(segment.filename, isVideo);
            readAll(mediaStream, metrics, (media, err2) -> {
                if (media == null) {
                    done.accept(null, err2);
                } else {
                    acceptTrack(init, media, done);
                }
            });
        });
    }

    private static void acceptTrack(byte[] init, byte[] media, BiConsumer<Mp4TrackImpl, String> done) {
        Mp4TrackImpl track;
        try {
            track = toTrack(init, media);
        } catch (IllegalArgumentException e) {
            done.accept(null, e.getMessage());
            return;
        }
        done.accept(track, null);
    }

    /**
     * Uses the first track of the init's movie box; the media file supplies the fragments and
     * samples.
     */
    private static Mp4TrackImpl toTrack(byte[] init, byte[] media) {
        try {
            IsoFile initFile = new IsoFile(new MemoryDataSourceImpl(init));
            TrackBox trackBox = initFile.getMovieBox().getBoxes(TrackBox.class).get(0);
            return media == null ? new Mp4TrackImpl("dash", trackBox)
                    : new Mp4TrackImpl("dash", trackBox, new IsoFile(new MemoryDataSourceImpl(media)));
        } catch (Exception e) {
            // Any parse failure, including a missing movie box or track, is turned into an error
            // message for done.
            throw new IllegalArgumentException("Cannot parse segment: " + e.getMessage(), e);
        }
    }

    /**
     * Video is read first and audioStep runs after it. A video failure or a non-H.264 codec fails
     * the whole load. A failed audio read is skipped, so the metadata is built without audio.
     */
    private void loadStreamMetadata(Metrics metrics) {
        final VideoSourceMetadata.Builder builder = VideoSourceMetadata.build().externalMetadata(externalMetadata).duration(duration);
        Runnable audioStep = () -> {
            if (audio == null) {
                loaded(builder.toMeta(), null);
                return;
            }
            readTrack(audio, null, false, metrics, (track, err) -> {
                try {
                    if (track != null) {
                        AudioSampleEntry entry = track.getSampleDescriptionBox().getBoxes(AudioSampleEntry.class).get(0);
                        List<ESDescriptorBox> es = entry.getBoxes(ESDescriptorBox.class);
                        byte[] config = es.isEmpty() ? null
                                : es.get(0).getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo().getConfigBytes();
                        // Recorded as AAC whatever the audio sample entry type; config is null
                        // when the entry has no ES descriptor.
                        builder.audio(new AudioStreamMetadata(Codec.AAC, (int) entry.getSampleRate(), entry.getSampleSize(),
                                entry.getChannelCount(), config, null));
                    }
                    loaded(builder.toMeta(), null);
                } catch (RuntimeException e) {
                    loaded(null, "Cannot read DASH audio: " + e.getMessage());
                }
            });
        };
        if (video == null) {
            audioStep.run();
            return;
        }
        // The first media segment is read too, so sample durations and composition offsets are
        // available.
        readTrack(video, video.segments.isEmpty() ? null : video.segments.get(0), true, metrics, (track, err) -> {
            if (track == null) {
                loaded(null, err);
                return;
            }
            try {
                SampleDescriptionBox stsd = track.getSampleDescriptionBox();
                VisualSampleEntry entry = stsd.getBoxes(VisualSampleEntry.class).get(0);
                List<AvcConfigurationBox> avcc = entry.getBoxes(AvcConfigurationBox.class);
                // Only avcC sample entries, i.e. H.264, are accepted.
                if (avcc.isEmpty()) {
                    loaded(null, "unsupported DASH video codec " + entry.getType());
                    return;
                }
                List<ByteBuffer> nals = new ArrayList<>();
                avcc.get(0).getSequenceParameterSets().forEach(b -> nals.add(ByteBuffer.wrap(b)));
                avcc.get(0).getPictureParameterSets().forEach(b -> nals.add(ByteBuffer.wrap(b)));
                long[] durations = track.getSampleDurations();
                // Example: timescale 90000 and a first sample duration of 3000 give 30 fps; 0 when
                // the track has no samples.
                double fps = durations.length > 0 && durations[0] > 0 ? (double) track.getTrackMetaData().getTimescale() / durations[0] : 0;
                // A null dar makes the metadata assume square pixels.
                VideoStreamMetadata vMeta = new VideoStreamMetadata(Codec.H264, new Dimension(entry.getWidth(), entry.getHeight()), null, fps,
                        H264ExtraData.fromNals(nals).toExtraData());
                List<?> ctts = track.getCompositionTimeEntries();
                // Any composition-time entries mean frames are shown in another order than they
                // are decoded.
                vMeta.reorderedFrames = ctts != null && !ctts.isEmpty();
                builder.video(vMeta);
                audioStep.run();
            } catch (RuntimeException e) {
                loaded(null, "Cannot read DASH video: " + e.getMessage());
            }
        });
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        // Reports the stored metadata, or the stored error when loading failed.
        withManifest(metrics, () -> vmr.receiveMeta(metadata, error, flags));
    }

    @Override
    public void readFrames(double startTime, double readDuration, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        withManifest(metrics, () -> {
            // The video bit wins when both are set; with neither, r is null and the read ends at
            // once.
            final boolean isVideo = (flags & READ_VIDEO) != 0;
            final Representation r = isVideo ? video : (flags & READ_AUDIO) != 0 ? audio : null;
            if (metadata == null || r == null) {
                vfr.finished(startTime, error, flags);
                return;
            }
            final double from = Math.max(startTime, clipStart);
            final double to = Math.min(startTime + readDuration, clipEnd);
            final List<Segment> segments = new ArrayList<>();
            for (Segment s : r.segments) {
                // Overlap test. Example: with from 5 and to 7 and 4 s segments, [4,8) is kept,
                // while [0,4) (ends at 4, not after 5) and [8,12) (starts after 7) are not.
                if (s.start + s.duration > from && s.start <= to) {
                    segments.add(s);
                }
            }
            final int streamBit = isVideo ? READ_VIDEO : READ_AUDIO;
            // Holds the read position across asynchronous callbacks: nextSegment reads one segment
            // and hands its samples to nextSample, which calls nextSegment again when they run
            // out. Segments are therefore read strictly one after another.
            new Object() {
                int segmentIndex;
                int seq;
                double lastTime = from;
                List<Sample> samples;
                long[] durations;
                long[] syncs;
                double timescale;
                int sample;
                double time;

                void nextSegment() {
                    if (segmentIndex >= segments.size()) {
                        // End of file is flagged when the range includes the representation's last
                        // segment, or covers no segment.
                        boolean eof = segments.isEmpty() || segments.get(segments.size() - 1) == r.segments.get(r.segments.size() - 1);
                        vfr.finished(lastTime, null, streamBit | (eof ? 0x100 : 0));
                        return;
                    }
                    Segment s = segments.get(segmentIndex++);
                    readTrack(r, s, isVideo, metrics, (track, err) -> {
                        if (track == null) {
                            vfr.finished(lastTime, err, streamBit);
                            return;
                        }
                        try {
                            samples = track.getSamples();
                            durations = track.getSampleDurations();
                            syncs = track.getSyncSamples();
                            timescale = track.getTrackMetaData().getTimescale();
                        } catch (RuntimeException e) {
                            vfr.finished(lastTime, e.getMessage(), streamBit);
                            return;
                        }
                        sample = 0;
                        // Sample times start at the manifest start of the segment and advance by
                        // sample durations.
                        time = s.start;
                        nextSample();
                    });
                }

                void nextSample() {
                    while (sample < samples.size()) {
                        // Once a sample starts after to, the read ends without reading later
                        // segments and without the end-of-file bit.
                        if (time > to) {
                            vfr.finished(lastTime, null, streamBit);
                            return;
                        }
                        // When flow control refuses, reading resumes at the same sample later,
                        // because sample has not yet advanced.
                        if (flowControl != null && !flowControl.tryConsumeRead()) {
                            flowControl.whenReadsAllowed(this::nextSample);
                            return;
                        }
                        int i = sample++;
                        double t = time;
                        time += durations[i] / timescale;
                        // Sync sample numbers are 1-based, hence i + 1; audio frames, or a track
                        // without a sync table, count every sample as sync.
                        boolean sync = !isVideo || syncs == null || Arrays.binarySearch(syncs, i + 1) >= 0;
                        // Samples before from are still sent, marked with 0x10, and do not move
                        // lastTime.
                        if (t >= from) {
                            lastTime = t;
                        }
                        vfr.receiveFrame(t, seq++, samples.get(i).asByteBuffer(), streamBit | (sync ? FRAME_SYNC | 0x40 : 0) | (t < from ? 0x10 : 0));
                    }
                    nextSegment();
                }
            }.nextSegment();
        });
    }

    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        withManifest(metrics, () -> {
            if (metadata == null) {
                receiver.gotManifestPeriods(null, error);
                return;
            }
            // One period spans the whole recording; it is video only when no audio was selected.
            receiver.gotManifestPeriods(List.of(new PassthroughPeriod(audio != null ? PassthroughPeriod.PassthroughPeriodType.PASSTHROUGH
                    : PassthroughPeriod.PassthroughPeriodType.PASSTHROUGH_VIDEO_ONLY, duration)), null);
        });
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return getSegmentStream(filename, isVideo);
    }

    @Override
    public void close() {
        // Only the manifest stream is closed here; segment streams belong to their provider.
        manifestStream.close();
    }
}
