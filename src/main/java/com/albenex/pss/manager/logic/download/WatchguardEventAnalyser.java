/*
 * Builds the video record of a multi-file event from its stored elements, visiting their names in
 * sorted order. Each manifest becomes a Stream of absolute time spans. The first top-level .json
 * becomes the global metadata. Log, GPS and NMEA elements are handed to the audit and GPS
 * processors as they are met. The spans of all streams fix the event's start and end, and
 * WatchguardEventTiming turns them into per-stream gaps that give each stream's start offset. The
 * first manifest alone supplies the picture size, the codecs and the audio streams. The operator,
 * the tags and the asset info JSON go into the returned VideoDownloadInfo.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.gps.GpsFixProcessor;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.assetFiles.AssetAudioStream;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.assetFiles.AssetVideoStream;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.download.AuditProcessor;
import com.albenex.pss.manager.model.download.ByteProcessingPipe;
import com.albenex.pss.manager.model.download.NmeaStreamProcessor;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.util.Path;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Analyses an event recording (a WATCHGUARD_EVENT, the directory NAME.wge) from its stored elements:
 * <ul>
 * <li>each video stream (camera) is a DASH manifest ({@code *.mpd}, with its segments beside it): its
 * {@code availabilityStartTime} is when the stream began and each {@code Period} ({@code start},
 * {@code duration}) a span it recorded; its audio adaptation sets are the event's audio streams, their
 * segments beside the manifest or in the event's folder; a {@code .vtt} of the manifest's name holds its
 * subtitles;</li>
 * <li>a {@code .json} in the event's folder is the event's global metadata (operators, tags);</li>
 * <li>{@code *.log} elements are the device's event log, {@code *.gps} and {@code *.nmea} its GPS (NMEA).</li>
 * </ul>
 * The result is the video record's times (the event starts with its first stream and ends with its last), the
 * picture size and codecs of the first video stream, the operator, the tags as media fields of those names, and
 * the asset info that playback and export read (per stream its manifest and length, its start in the event from
 * the gap before it, the VTT; the audio streams and where their segments lie). The elements' digests are worked
 * out as they are stored (the download pipe's input digest), not here.
 */
public class WatchguardEventAnalyser implements DownloadMultiFileAnalyser {
    private static final Log LOG = Log.makeLog();

    /** Shorter spans without a stream's footage are not gaps. */
    private static final long MIN_GAP_MS = 1000;

    private final Logic logic;
    private final Map<String, String> knownTags;

    /**
     * @param logic to find the media fields the tags name, or null (the tags are then not kept)
     * @param knownTags tags known before the download, or null
     */
    public WatchguardEventAnalyser(Logic logic, Map<String, String> knownTags) {
        this.logic = logic;
        this.knownTags = knownTags;
    }

    /** One video stream: its manifest and what it says. */
    private static class Stream {
        String manifest;
        Element mpd;
        /**
         * One absolute span per Period, in manifest order, from the availability start plus the
         * period's start to that plus its length.
         */
        List<ImmutablePair<Instant, Instant>> intervals = new ArrayList<>();
    }

    /**
     * Works in one pass over the element names, then derives timing, then reads codecs. Stream
     * index i is the same in the streams list, the timing, the gaps map and info.videoStreams, so
     * those lists must stay aligned. Any IOException is rethrown unchecked with the event's name.
     */
    @Override
    public VideoDownloadInfo analyseMultiFileVideo(ExclusiveFileStoreDir dir, Map<String, String> tags,
            Collection<AssetFile> assetFiles, Date recordingStart, GeoLocation location,
            DeviceOperatorMetadata operator, GpsFixProcessor gpsFixProcessor, AuditProcessor auditProcessor,
            boolean calculateDigests) {
        // Element sizes by name, read back as each manifest's length. If two asset files share a
        // name, the later one's size is kept.
        Map<String, Long> sizes = new HashMap<>();
        for (AssetFile f : assetFiles) {
            sizes.put(f.getName(), f.getSize());
        }
        // Sorted names make stream numbering and the choice of the first .json depend only on the
        // names, not on the order of assetFiles.
        Set<String> names = new TreeSet<>(sizes.keySet());
        try {
            // Stands in for a missing availabilityStartTime, and for the event's start and end
            // when no manifest has a Period. It is the epoch when no recording start is given.
            Instant fallbackStart = recordingStart != null ? recordingStart.toInstant() : Instant.EPOCH;
            List<Stream> streams = new ArrayList<>();
            WatchguardEventGlobalMetadata global = null;
            for (String name : names) {
                String lower = name.toLowerCase();
                if (lower.endsWith(".mpd")) {
                    streams.add(readStream(dir, name, fallbackStart));
                } else if (lower.endsWith(".json") && !name.contains("/") && global == null) {
                    // The .json is parsed only when it has no "/" in its name, i.e. it lies in the
                    // event's folder, and only while no metadata has been read yet.
                    try (InputStream in = dir.file(name).read()) {
                        global = WatchguardEventGlobalMetadata.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } else if (lower.endsWith(".log") && auditProcessor != null) {
                    try (InputStream in = dir.file(name).read()) {
                        // The whole log element is read into memory and offered as one chunk.
                        auditProcessor.offer(new ByteProcessingPipe.DataChunk(in.readAllBytes()));
                    }
                    // endOfChunks is called after each .log element, so every log is delivered as
                    // a complete run of its own.
                    auditProcessor.endOfChunks();
                } else if ((lower.endsWith(".gps") || lower.endsWith(".nmea")) && gpsFixProcessor != null) {
                    // Skipped when no GPS processor is given, like the logs are without an audit
                    // processor.
                    readGps(dir, name, gpsFixProcessor);
                }
            }
            if (streams.isEmpty()) {
                // This exception is not an IOException, so it reaches the caller unwrapped.
                throw new IllegalArgumentException("No stream manifest among the event's " + names.size() + " elements");
            }

            // Intervals are registered by stream index, which is the key of the gaps map read back
            // below.
            WatchguardEventTiming timing = new WatchguardEventTiming();
            Instant eventStart = null;
            Instant eventEnd = null;
            for (int i = 0; i < streams.size(); i++) {
                timing.setIntervals(i, streams.get(i).intervals);
                for (Pair<Instant, Instant> span : streams.get(i).intervals) {
                    // The earliest span start and latest span end over all streams. For example,
                    // spans of 10:00:05–10:01:00 and 10:00:00–10:00:30 give an event from 10:00:00
                    // to 10:01:00.
                    eventStart = eventStart == null || span.getLeft().isBefore(eventStart) ? span.getLeft() : eventStart;
                    eventEnd = eventEnd == null || span.getRight().isAfter(eventEnd) ? span.getRight() : eventEnd;
                }
            }
            // Reached only when no manifest has a Period; the event then has zero length at the
            // fallback start.
            if (eventStart == null) {
                eventStart = fallbackStart;
                eventEnd = fallbackStart;
            }
            // Gaps shorter than MIN_GAP_MS are not reported. The loop below reads each pair as
            // offsets from eventStart, so a first gap that begins at 0 is the stretch before that
            // stream began.
            Map<Integer, List<Pair<Long, Long>>> gaps = timing.findEmptyIntervals(eventStart, MIN_GAP_MS);

            AssetInfo info = new AssetInfo();
            info.videoStreams = new ArrayList<>();
            for (int i = 0; i < streams.size(); i++) {
                Stream s = streams.get(i);
                AssetVideoStream v = new AssetVideoStream();
                int slash = s.manifest.lastIndexOf('/');
                // The manifest's folder when it is in one, else its name without suffix. For
                // example, "cam1/stream.mpd" gives "cam1" and "front.mpd" gives "front".
                v.label = slash > 0 ? s.manifest.substring(0, slash) : s.manifest.substring(0, s.manifest.lastIndexOf('.'));
                v.manifest = s.manifest;
                v.manifestLength = sizes.get(s.manifest);
                // True only if an element with the manifest's name and a vtt suffix was stored
                // beside it.
                v.hasVttTrack = names.contains(FileUtil.changeFileSuffix(s.manifest, "vtt"));
                // Null for a stream without gaps, whose startOffset is then 0. A first gap of (0,
                // 4000) gives a startOffset of 4000; a first gap that starts later also gives 0.
                List<Pair<Long, Long>> gap = gaps.get(i);
                // a stream that began after the event did: its first span follows the gap at the start
                v.startOffset = gap != null && gap.get(0).getLeft() == 0 ? gap.get(0).getRight() : 0;
                info.videoStreams.add(v);
            }

            Stream first = streams.get(0);
            // Prefix for resolving segment names from the first manifest. For example,
            // "cam1/stream.mpd" gives "cam1/", and a top-level manifest gives "".
            String dirOfManifest = first.manifest.contains("/") ? first.manifest.substring(0, first.manifest.lastIndexOf('/') + 1) : "";
            int frameWidth = 0;
            int frameHeight = 0;
            int videoCodec = 0;
            int audioCodec = 0;
            info.audioStreams = new ArrayList<>();
            // Only the first stream's manifest is read here, so its sets alone decide the size,
            // the codecs and the audio streams.
            for (Element set : adaptationSets(first.mpd)) {
                Element rep = child(set, "Representation");
                // Joins contentType and both mimeTypes so that "video" or "audio" in any of them
                // classifies the set. A DOM attribute that is absent reads as "".
                String type = set.getAttribute("contentType") + " " + set.getAttribute("mimeType") + " " + (rep == null ? "" : rep.getAttribute("mimeType"));
                String init = initSegment(set, rep);
                // videoCodec stays 0 when the init segment cannot be read or has an unknown sample
                // type, so a later video set is then tried and its size replaces the earlier one.
                if (type.contains("video") && videoCodec == 0 && init != null) {
                    VisualSampleEntry entry = readVisualSampleEntry(dir, dirOfManifest + init);
                    if (entry != null) {
                        frameWidth = entry.getWidth();
                        frameHeight = entry.getHeight();
                        // The sample entry type decides the codec: avc1 or avc3 give H.264, hvc1
                        // or hev1 give H.265, and anything else gives 0.
                        videoCodec = "avc1".equals(entry.getType()) || "avc3".equals(entry.getType()) ? Codec.H264.dbValue()
                                : "hvc1".equals(entry.getType()) || "hev1".equals(entry.getType()) ? Codec.H265.dbValue() : 0;
                    }
                } else if (type.contains("audio")) {
                    // Any audio set sets AAC, whatever its codecs attribute says.
                    audioCodec = Codec.AAC.dbValue();
                    AssetAudioStream a = new AssetAudioStream();
                    // The key is the set's id, else the representation's id, else null when there
                    // is no representation.
                    a.key = set.getAttribute("id").isEmpty() ? (rep == null ? null : rep.getAttribute("id")) : set.getAttribute("id");
                    Element label = child(set, "Label");
                    // The label is taken, in order, from the label attribute, the Label child's
                    // text, the lang attribute, or else the key.
                    a.label = !set.getAttribute("label").isEmpty() ? set.getAttribute("label")
                            : label != null ? label.getTextContent().trim() : !set.getAttribute("lang").isEmpty() ? set.getAttribute("lang") : a.key;
                    info.audioStreams.add(a);
                    // Decided by the first audio stream alone: true when its init segment is
                    // stored beside the manifest.
                    if (init != null && info.audioStreams.size() == 1) {
                        info.audioInStreamDir = names.contains(dirOfManifest + init);
                    }
                }
            }

            // An operator passed in wins; otherwise the first operator named in the event's
            // metadata is used, with null as its second argument.
            DeviceOperatorMetadata eventOperator = operator;
            if (eventOperator == null && global != null && global.operators != null && !global.operators.isEmpty()) {
                eventOperator = new DeviceOperatorMetadata(global.operators.get(0).name, null);
            }
            Date start = Date.from(eventStart);
            // Duration at 90 ticks per millisecond; for example, 60 s is 60000 ms, which gives
            // 5,400,000 ticks.
            long durationTicks = Duration.between(eventStart, eventEnd).toMillis() * 90;
            return new VideoDownloadInfo(start, start, null, null, durationTicks, null, null, eventOperator,
                    frameWidth, frameHeight, null, 0, videoCodec, audioCodec, null, null, null, null, null, null, location,
                    0L, false, mediaProps(tags, global), info.toJson(), false);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read event " + dir.getFileName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Parses the manifest and turns each top-level Period into an absolute span. Date, duration
     * and XML parse failures that are not SAX errors escape as runtime exceptions.
     */
    private Stream readStream(ExclusiveFileStoreDir dir, String manifest, Instant fallbackStart) throws IOException {
        Stream s = new Stream();
        s.manifest = manifest;
        try (InputStream in = dir.file(manifest).read()) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Secure processing plus a rejected DOCTYPE mean a manifest cannot declare or pull in
            // external entities.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(in);
            s.mpd = doc.getDocumentElement();
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException("Cannot read manifest " + manifest + ": " + e.getMessage(), e);
        }
        // Instant.parse needs an ISO-8601 instant with a zone; a value it cannot read throws
        // DateTimeParseException.
        Instant available = s.mpd.getAttribute("availabilityStartTime").isEmpty() ? fallbackStart
                : Instant.parse(s.mpd.getAttribute("availabilityStartTime"));
        Duration total = duration(s.mpd.getAttribute("mediaPresentationDuration"));
        for (Element period : children(s.mpd, "Period")) {
            Duration start = duration(period.getAttribute("start"));
            // A Period without a duration runs to the end of the presentation. For example, a
            // total of PT60S and a start of PT20S give 40 s.
            Duration length = period.hasAttribute("duration") ? duration(period.getAttribute("duration")) : total.minus(start);
            Instant from = available.plus(start);
            s.intervals.add(ImmutablePair.of(from, from.plus(length)));
        }
        return s;
    }

    /**
     * A missing or empty attribute counts as zero. Duration.parse accepts day-based and time-based
     * ISO forms such as PT1M30S.
     */
    private static Duration duration(String iso) {
        return iso == null || iso.isEmpty() ? Duration.ZERO : Duration.parse(iso);
    }

    /**
     * Adaptation sets of every Period, in document order.
     */
    private static List<Element> adaptationSets(Element mpd) {
        List<Element> sets = new ArrayList<>();
        for (Element period : children(mpd, "Period")) {
            sets.addAll(children(period, "AdaptationSet"));
        }
        return sets;
    }

    /** The initialisation segment of a representation, its $RepresentationID$ filled in. */
    private static String initSegment(Element set, Element rep) {
        // A SegmentTemplate on the representation takes precedence over one on the set.
        Element template = rep != null && child(rep, "SegmentTemplate") != null ? child(rep, "SegmentTemplate") : child(set, "SegmentTemplate");
        if (template == null || template.getAttribute("initialization").isEmpty()) {
            return null;
        }
        // For example, "init-$RepresentationID$.mp4" with representation id "v0" gives
        // "init-v0.mp4". Without a representation the placeholder is simply removed.
        return template.getAttribute("initialization").replace("$RepresentationID$", rep == null ? "" : rep.getAttribute("id"));
    }

    /**
     * Reads the whole init segment into memory and returns the first visual sample entry of the
     * first track that has one. Returns null when there is none, or when mp4parser fails at
     * runtime, in which case the failure is logged.
     */
    private static VisualSampleEntry readVisualSampleEntry(ExclusiveFileStoreDir dir, String initSegment) throws IOException {
        byte[] init;
        try (InputStream in = dir.file(initSegment).read()) {
            init = in.readAllBytes();
        }
        try (IsoFile iso = new IsoFile(new MemoryDataSourceImpl(init))) {
            for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
                List<VisualSampleEntry> entries = track.getSampleTableBox().getSampleDescriptionBox().getBoxes(VisualSampleEntry.class);
                if (!entries.isEmpty()) {
                    return entries.get(0);
                }
            }
        } catch (RuntimeException e) {
            LOG.warn("Cannot read initialisation segment %s: %s", initSegment, e.getMessage());
        }
        return null;
    }

    private static void readGps(ExclusiveFileStoreDir dir, String name, GpsFixProcessor gpsFixProcessor) throws IOException {
        // Each fix parsed from a line goes to handleGeoFix. flush releases whatever the last lines
        // left pending, and completeBatch closes this element's batch, so every GPS element is its
        // own batch.
        NmeaStreamProcessor nmea = new NmeaStreamProcessor(gpsFixProcessor::handleGeoFix);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(dir.file(name).read(), StandardCharsets.US_ASCII))) {
            for (String line; (line = r.readLine()) != null; ) {
                nmea.processLine(line);
            }
        }
        nmea.flush();
        gpsFixProcessor.completeBatch();
    }

    /** The tags (given, known before, and of the event's metadata) as values of the media fields of their names. */
    private Map<CustomField, Variant> mediaProps(Map<String, String> tags, WatchguardEventGlobalMetadata global) {
        // Insertion order is kept, and later puts overwrite earlier ones. Given tags therefore
        // beat known tags, which beat the metadata's tags. Several metadata values are joined, so
        // ["a", "b"] becomes "a, b".
        Map<String, String> all = new LinkedHashMap<>();
        if (global != null && global.tags != null) {
            global.tags.forEach((k, v) -> all.put(k, String.join(", ", v)));
        }
        if (knownTags != null) {
            all.putAll(knownTags);
        }
        if (tags != null) {
            all.putAll(tags);
        }
        // Null when no field can be looked up or there is nothing to store.
        if (logic == null || all.isEmpty()) {
            return null;
        }
        Map<CustomField, Variant> props = new HashMap<>();
        all.forEach((name, value) -> {
            // Only an existing TEXT media field of exactly the tag's name receives the value;
            // other tags are dropped.
            CustomField field = logic.customFieldsLogic().getCustomField(CustomFieldFamily.MEDIA, CustomField.CustomFieldValueType.TEXT, name);
            if (field != null) {
                props.put(field, Variant.text(value));
            }
        });
        return props;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children are matched. The factory above is left at its default, which is
            // not namespace-aware, so the local name is null and the full tag name is compared.
            if (n instanceof Element e && name.equals(e.getLocalName() != null ? e.getLocalName() : e.getTagName())) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * The first direct child of that name, or null when there is none.
     */
    private static Element child(Element parent, String name) {
        List<Element> c = children(parent, name);
        return c.isEmpty() ? null : c.get(0);
    }
}
