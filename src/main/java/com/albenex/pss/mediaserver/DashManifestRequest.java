/*
 * Builds and sends a DASH MPD for a source. execute calls readPeriods, which reads the metadata
 * and then the passthrough periods, both asynchronously, and lays the periods end to end by offset
 * before handing them to a receiver. Here the receiver builds the XML with buildManifest and
 * writes it with send, which completes the request. Each Period is cut into SEGMENT_DURATION
 * slices, and each slice's URL query comes from segmentQuery, so segment requests get the same
 * starts, lengths and numbering. The static helpers are also used by HlsPlaylistRequest, which
 * builds its playlists from the same periods and queries.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.annotation.MediaRequestAnnotationProvider;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServletResponse;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

/**
 * Answers a DASH manifest (MPD) for a source: one period for each stretch of the recording (a
 * stretch of media or a gap), each with the list of its video and audio segments, which are then
 * requested with the dash-segment forms of the same resource.
 */
public class DashManifestRequest {

    private static final Log LOG = Log.makeLog();

    /**
     * Length of a media segment in seconds.
     */
    static final double SEGMENT_DURATION = 4.0;

    private final ContextResultHolder contextResult;
    private final HttpServletResponse response;
    private final RandomAccessVideoSource source;
    private final MediaRequestAnnotationProvider annotations;
    /**
     * Its quality, size limit, clip and pad values go into every init and segment URL through
     * commonQuery.
     */
    private final MediaRequestQueryParams qp;
    /**
     * Built only once the manifest is ready, for the maxDimension that limits the advertised width
     * and height.
     */
    private final ClientCodecParams.Builder clientParamsBuilder;
    /**
     * When true, send sets the status and headers, including Content-Length, but writes no body.
     */
    private final boolean headOnly;

    public DashManifestRequest(ContextResultHolder contextResult, HttpServletResponse response, RandomAccessVideoSource source,
            MediaRequestAnnotationProvider annotations, MediaRequestQueryParams qp, ClientCodecParams.Builder clientParamsBuilder,
            boolean headOnly) {
        this.contextResult = contextResult;
        this.response = response;
        this.source = source;
        this.annotations = annotations;
        this.qp = qp;
        this.clientParamsBuilder = clientParamsBuilder;
        this.headOnly = headOnly;
    }

    /**
     * Errors are answered inside readPeriods, so this lambda runs only with metadata and at least
     * one period.
     */
    public void execute() {
        readPeriods(source, contextResult, response, (meta, periods) -> {
            // The size written in the manifest is limited by the built client params, while the
            // segment URLs carry qp's own maxDimension.
            final int maxDimension = clientParamsBuilder.build().maxDimension;
            send(contextResult, response, "application/dash+xml", buildManifest(meta, periods, maxDimension), headOnly);
        });
    }

    /**
     * A stretch of the source: its type and where it lies in the source.
     */
    static class Period {
        final PassthroughPeriod.PassthroughPeriodType type;
        /**
         * Seconds from the start of the source: the sum of the durations of all earlier periods as
         * read, whether or not they were kept.
         */
        final double start;
        final double duration;

        Period(PassthroughPeriod.PassthroughPeriodType type, double start, double duration) {
            this.type = type;
            this.start = start;
            this.duration = duration;
        }

        boolean isBlank() {
            return type == PassthroughPeriod.PassthroughPeriodType.BLANK;
        }

        /**
         * Divides the duration by 4 and rounds up after taking off 1e-6, so floating error on an
         * exact multiple adds no empty last segment. For example, 10 s gives ceil(2.5) = 3,
         * 8.0000000001 s gives 2, and a zero length still gives 1.
         */
        int segmentCount() {
            return Math.max(1, (int) Math.ceil(duration / SEGMENT_DURATION - 1e-6));
        }

        /**
         * Every segment lasts 4 s except the last, which takes what is left. For 10 s, segments 0
         * and 1 are 4 s and segment 2 is 10 - 8 = 2 s.
         */
        double segmentDuration(int i) {
            return Math.min(SEGMENT_DURATION, duration - i * SEGMENT_DURATION);
        }
    }

    /**
     * Reads the source's metadata and its periods; a source with no periods is one stretch of
     * media. Errors are answered here; the receiver gets only results.
     */
    static void readPeriods(RandomAccessVideoSource source, ContextResultHolder contextResult, HttpServletResponse response,
            BiConsumer<VideoSourceMetadata, List<Period>> receiver) {
        // Metadata comes first because its duration is needed for the fallback period and for the
        // manifest's total length.
        source.readMetadata(3, (meta, error, flags) -> {
            // On the error path the request is answered with a 500 and completed, and the receiver
            // is never called.
            if (error != null || meta == null) {
                LOG.info("Error getting stream metadata: %s", error);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                contextResult.setInternalError(error);
                contextResult.complete();
                return;
            }
            // Periods are read only after the metadata read has succeeded, so the second
            // asynchronous call is nested inside the first.
            source.readPassthroughManifestPeriods((periods, periodsError) -> {
                final List<Period> result = new ArrayList<>();
                double offset = 0;
                // A failed or null period read is not answered as an error. It falls through to
                // the single whole-source period below.
                if (periods != null && periodsError == null) {
                    for (PassthroughPeriod p : periods) {
                        // Periods without a positive length are left out, but their duration is
                        // still added to the offset so that later periods keep their place in the
                        // source.
                        if (p.duration > 0) {
                            result.add(new Period(p.type, offset, p.duration));
                        }
                        offset += p.duration;
                    }
                }
                // With nothing kept, the whole source becomes one PASSTHROUGH period from 0 to
                // meta.duration, so the receiver never gets an empty list.
                if (result.isEmpty()) {
                    result.add(new Period(PassthroughPeriod.PassthroughPeriodType.PASSTHROUGH, 0, meta.duration));
                }
                // A RuntimeException from building or sending is answered with a 500 here, so the
                // request is still completed.
                try {
                    receiver.accept(meta, result);
                } catch (RuntimeException e) {
                    LOG.error(e, "Error building manifest");
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    contextResult.setInternalError(e.getMessage());
                    contextResult.complete();
                }
            }, contextResult.metrics());
        }, contextResult.metrics());
    }

    /**
     * The query of a segment URL: the clip and quality of the manifest request, then the
     * segment's own start, duration and number.
     */
    static String segmentQuery(MediaRequestQueryParams qp, Period period, int segment) {
        // Blank segments carry only their length, while media segments also carry the common query
        // so that the segment request cuts the same clip at the same quality. For example, a
        // period starting at 12 s gives segment 2 start=20.000 and dashSegmentNumber=3.
        final StringBuilder sb = new StringBuilder();
        if (period.isBlank()) {
            sb.append("blankSegmentDuration=").append(fmt(period.segmentDuration(segment)));
        } else {
            sb.append(commonQuery(qp));
            // Starts are the period start plus whole multiples of 4 s, which matches the lengths
            // that segmentDuration gives.
            sb.append("&start=").append(fmt(period.start + segment * SEGMENT_DURATION));
            sb.append("&duration=").append(fmt(period.segmentDuration(segment)));
        }
        // Segment numbers in URLs start at 1, while segment indexes here start at 0.
        sb.append("&dashSegmentNumber=").append(segment + 1);
        return sb.toString();
    }

    /**
     * The query of an init segment URL.
     */
    static String initQuery(MediaRequestQueryParams qp) {
        return commonQuery(qp);
    }

    /**
     * Quality is always written, lowercased with Locale.ROOT. Every other value is written only
     * when it differs from its default (Integer.MAX_VALUE, 0 or NO_CLIP_END), and always in the
     * same order.
     */
    private static String commonQuery(MediaRequestQueryParams qp) {
        final StringBuilder sb = new StringBuilder();
        sb.append("quality=").append(qp.quality.name().toLowerCase(Locale.ROOT));
        if (qp.maxDimension != Integer.MAX_VALUE) {
            sb.append("&maxDimension=").append(qp.maxDimension);
        }
        if (qp.clipStart != 0) {
            sb.append("&clipStart=").append(fmt(qp.clipStart));
        }
        if (qp.clipEnd != MediaRequestQueryParams.NO_CLIP_END) {
            sb.append("&clipEnd=").append(fmt(qp.clipEnd));
        }
        if (qp.padStart != 0) {
            sb.append("&padStart=").append(fmt(qp.padStart));
        }
        if (qp.padEnd != 0) {
            sb.append("&padEnd=").append(fmt(qp.padEnd));
        }
        return sb.toString();
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the server locale is. Values always get
     * three decimals, so 2.5 becomes 2.500.
     */
    static String fmt(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Writes an ISO 8601 duration in seconds only, so 90.5 becomes PT90.500S.
     */
    private static String isoDuration(double seconds) {
        return "PT" + fmt(seconds) + "S";
    }

    /**
     * The display size of the video after the annotations' transform, within maxDimension.
     */
    static Dimension displaySize(VideoStreamMetadata vMeta, MediaRequestAnnotationProvider annotations, int maxDimension) {
        // The safe frame size is turned into a display size by the aspect ratio, then passed
        // through the transform that the annotations derive from the stream's default transform.
        final SimpleTransformMatrix transform = annotations.getCropAndTransform(vMeta.getDefaultTransform()).transform;
        final Dimension size = transform.apply(vMeta.dar.getDisplaySize(vMeta.getSafeFrameSize()));
        final int longest = Math.max(size.width, size.height);
        // Scales only down, and only when the limit is positive. Both sides shrink by one factor,
        // are cut to even numbers and kept at least 2. For example, 3000x2000 with a limit of 1001
        // gives a width of 1000, and a height of 667.3, cut to 666.
        if (longest > maxDimension && maxDimension > 0) {
            final double scale = (double) maxDimension / longest;
            return new Dimension(Math.max(2, (int) (size.width * scale) & ~1), Math.max(2, (int) (size.height * scale) & ~1));
        }
        return size;
    }

    /**
     * Each period gets a video set when the source has video or the period is blank, and an audio
     * set only when the period is PASSTHROUGH and the source has audio. Codecs and bandwidths are
     * fixed strings.
     */
    private String buildManifest(VideoSourceMetadata meta, List<Period> periods, int maxDimension) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-main:2011\"")
                .append(" type=\"static\" minBufferTime=\"PT2S\" mediaPresentationDuration=\"")
                .append(isoDuration(meta.duration)).append("\">\n");
        // Computed once for all periods. It is null without video, and then blank periods are
        // written without a width and height.
        final Dimension size = meta.video != null ? displaySize(meta.video, annotations, maxDimension) : null;
        int index = 0;
        for (Period period : periods) {
            // index is raised while the Period id is written, so period p0 holds representations
            // video1 and audio1, and ids stay unique across periods.
            sb.append(" <Period id=\"p").append(index++).append("\" start=\"").append(isoDuration(period.start))
                    .append("\" duration=\"").append(isoDuration(period.duration)).append("\">\n");
            if (meta.video != null || period.isBlank()) {
                final String init = period.isBlank() ? "dash-blank-segment-init-video"
                        : "dash-segment-init-video?" + initQuery(qp);
                final String media = period.isBlank() ? "dash-blank-segment-video?" : "dash-segment-video?";
                sb.append("  <AdaptationSet contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n");
                sb.append("   <Representation id=\"video").append(index).append("\" codecs=\"avc1.64001f\"");
                if (size != null) {
                    sb.append(" width=\"").append(size.width).append("\" height=\"").append(size.height).append("\"");
                }
                sb.append(" bandwidth=\"2000000\">\n");
                appendSegmentList(sb, period, init, media);
                sb.append("   </Representation>\n  </AdaptationSet>\n");
            }
            // BLANK periods and any other type that is not PASSTHROUGH get no audio set.
            if (meta.audio != null && period.type == PassthroughPeriod.PassthroughPeriodType.PASSTHROUGH) {
                sb.append("  <AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\" segmentAlignment=\"true\">\n");
                sb.append("   <Representation id=\"audio").append(index).append("\" codecs=\"mp4a.40.2\" bandwidth=\"128000\">\n");
                appendSegmentList(sb, period, "dash-segment-init-audio?" + initQuery(qp), "dash-segment-audio?");
                sb.append("   </Representation>\n  </AdaptationSet>\n");
            }
            sb.append(" </Period>\n");
        }
        sb.append("</MPD>\n");
        return sb.toString();
    }

    /**
     * Declares a nominal length of 4000 on a timescale of 1000 (4 s). The period's single init URL
     * is followed by one SegmentURL for each segment that segmentCount counts.
     */
    private void appendSegmentList(StringBuilder sb, Period period, String init, String media) {
        sb.append("    <SegmentList timescale=\"1000\" duration=\"").append(Math.round(SEGMENT_DURATION * 1000)).append("\">\n");
        sb.append("     <Initialization sourceURL=\"").append(xml(init)).append("\"/>\n");
        for (int i = 0; i < period.segmentCount(); i++) {
            // Escaping turns the query's & separators into &amp; inside the attribute.
            sb.append("     <SegmentURL media=\"").append(xml(media + segmentQuery(qp, period, i))).append("\"/>\n");
        }
        sb.append("    </SegmentList>\n");
    }

    private static String xml(String s) {
        // & is replaced first so that the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /**
     * Sends a text document and completes the request.
     */
    static void send(ContextResultHolder contextResult, HttpServletResponse response, String contentType, String body, boolean headOnly) {
        // Content-Length is taken from the UTF-8 bytes, not from the string length, so it stays
        // right for non-ASCII text.
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        response.addHeader("Cache-Control", "no-cache");
        response.setContentLength(bytes.length);
        if (!headOnly) {
            try {
                response.getOutputStream().write(bytes);
            } catch (IOException e) {
                // A write failure is recorded as a client IO error, and the request is still
                // completed below.
                contextResult.setClientIOError(e.getMessage());
            }
        }
        contextResult.complete();
    }
}
