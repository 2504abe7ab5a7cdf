package com.albenex.pss.manager.export;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.TimecodeTrackElementType;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Walks the annotations of a clip in time: {@link #setTime} moves to a time within the media
 * (seconds from the start of the file part; the clip time is that plus the offset given at
 * construction), and the getters then give the video redactions, zoom, audio redactions and
 * burn-in active at that time to a redaction buffer.
 * <p>
 * An annotation is active from its first key frame until a terminal key frame. Between two key
 * frames the shape moves from the one to the other when the first is eased, otherwise it stays.
 * Rectangles and circles are given to the buffers as two points (top left, bottom right), quads as
 * their four points. The shape info text ({@link AnnotationFilterShapeInfo#toString()}) is
 * written as {@code effect:brightness:flags[:hex text]}.
 */
public class AnnotationConfigIterator {

    /**
     * The shapes the redaction filter draws.
     */
    public enum AnnotationFilterShape {
        RECT(0), ELLIPSE(1), POLY(2), TEXT(3), ZOOM(4);

        private final int filterValue;

        AnnotationFilterShape(int filterValue) {
            this.filterValue = filterValue;
        }

        public int getFilterValue() {
            return filterValue;
        }
    }

    /**
     * How a shape is drawn: effect, brightness, text and whether it ignores the zoom (is fixed to
     * the display).
     */
    public static class AnnotationFilterShapeInfo {
        public AnnotationConfig.RedactionEffect effect;
        public AnnotationConfig.AnnotationBrightness brightness;
        public boolean ignoreZoom;
        public String text;
        public int textFlags;
        public String colour;
        public double fontSize;
        public double fontOpacity = 1.0;
        public double backgroundOpacity;
        public double lineSpace;
        public double rotationAngle;
        public boolean autoTiling;
        public boolean wordWrap;
        public String id;

        public AnnotationFilterShapeInfo() {
        }

        public AnnotationFilterShapeInfo(AnnotationConfig.RedactionEffect effect, AnnotationConfig.AnnotationBrightness brightness,
                boolean ignoreZoom, String text) {
            this.effect = effect;
            this.brightness = brightness;
            this.ignoreZoom = ignoreZoom;
            this.text = text;
        }

        /**
         * The export watermark text: fixed to the display, at the top left (or right when the left
         * is taken by a burn-in), sized to the area height.
         */
        public static AnnotationFilterShapeInfo forExportWatermark(String watermark, boolean topLeft, double areaHeight) {
            AnnotationFilterShapeInfo info = new AnnotationFilterShapeInfo(AnnotationConfig.RedactionEffect.CLEAR, null, true, watermark);
            info.textFlags = topLeft ? 0 : 1;
            info.fontSize = 0.03 * areaHeight;
            return info;
        }

        /**
         * A playback watermark drawn by the redaction filter.
         */
        public static AnnotationFilterShapeInfo forPlaybackWatermark(String id, String text, int textFlags, String colour,
                double fontSize, double fontOpacity, double backgroundOpacity, double lineSpace, double rotationAngle,
                boolean autoTiling, boolean wordWrap) {
            AnnotationFilterShapeInfo info = new AnnotationFilterShapeInfo(AnnotationConfig.RedactionEffect.CLEAR, null, true, text);
            info.id = id;
            info.textFlags = textFlags;
            info.colour = colour;
            info.fontSize = fontSize;
            info.fontOpacity = fontOpacity;
            info.backgroundOpacity = backgroundOpacity;
            info.lineSpace = lineSpace;
            info.rotationAngle = rotationAngle;
            info.autoTiling = autoTiling;
            info.wordWrap = wordWrap;
            return info;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(effect == null ? 0 : effect.getFilterEffect().ordinal());
            sb.append(':').append(brightness == null ? 0 : brightness.getFilterBrightness().ordinal());
            int flags = (ignoreZoom ? 1 : 0) | (autoTiling ? 2 : 0) | (wordWrap ? 4 : 0) | (textFlags << 8);
            sb.append(':').append(flags);
            if (text != null) {
                sb.append(':').append(String.format(Locale.ROOT, "%.4f", fontSize));
                sb.append(':').append(colour == null ? "" : colour.replace(":", ""));
                sb.append(':').append(String.format(Locale.ROOT, "%.2f:%.2f:%.2f:%.1f", fontOpacity, backgroundOpacity, lineSpace, rotationAngle));
                sb.append(':').append(hex(text));
            }
            return sb.toString();
        }

        private static String hex(String s) {
            StringBuilder sb = new StringBuilder();
            for (byte b : s.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
    }

    /**
     * A shape's position at a time: two points for rectangles/ellipses/zooms/text, more for polygons.
     */
    public static class VideoKeyFrame {
        public double time;
        public Point2D.Double[] points;
    }

    /**
     * Receives the video redactions of a frame.
     */
    public interface VideoRedactionBuffer {
        void clear();

        void addRedaction(AnnotationFilterShape shape, AnnotationFilterShapeInfo shapeInfo, VideoKeyFrame curr,
                VideoKeyFrame next, double timeGlobal, boolean eased);

        boolean useBurninCmdForMetadataText();

        String getMetadataText();

        Dimension getDisplaySize();
    }

    /**
     * Receives the audio redactions at a time.
     */
    public interface AudioRedactionBuffer {
        void clear();

        void addRedaction(AnnotationConfig.RedactionEffect redactionEffect, double startTime, Double endTime);
    }

    /**
     * Overrides of the burnt-in timecode track elements chosen for an export.
     */
    public interface TrackElementOverrides {
        boolean hasOverrides();

        /** the elements to show given those the clip asks for (null: the default set) */
        List<TimecodeTrackElementType> apply(List<TimecodeTrackElementType> elements);
    }

    private final AnnotationConfig config;
    private final double offset;
    private double time;
    private Rectangle2D.Double additionalCrop;

    /**
     * @param config - the clip's annotations; null for none
     * @param offset - the clip time at which the media time 0 falls
     */
    public AnnotationConfigIterator(AnnotationConfig config, double offset) {
        this.config = config;
        this.offset = offset;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public double getTime() {
        return time;
    }

    private double globalTime() {
        return time + offset;
    }

    public boolean isEmpty() {
        return config == null || config.isEmpty();
    }

    private AnnotationConfig.Annotation[] annotations() {
        return config == null || config.annotations == null ? new AnnotationConfig.Annotation[0] : config.annotations;
    }

    public SimpleTransformMatrix getTransform() {
        return config == null ? SimpleTransformMatrix.IDENT : config.getTransform();
    }

    /** The static crop (0-1 range) combined with any additional crop asked for; null for none. */
    public Rectangle2D.Double getStaticCrop() {
        Rectangle2D.Double crop = config == null || config.crop == null ? null
                : new Rectangle2D.Double(config.crop.x, config.crop.y, config.crop.width, config.crop.height);
        if (additionalCrop == null) {
            return crop;
        }
        if (crop == null) {
            return additionalCrop;
        }
        return new Rectangle2D.Double(crop.x + additionalCrop.x * crop.width, crop.y + additionalCrop.y * crop.height,
                additionalCrop.width * crop.width, additionalCrop.height * crop.height);
    }

    /** A further crop (0-1 range, within the static crop), e.g. a zoom asked for by the player. */
    public void applyAdditionalCrop(Rectangle2D.Double crop) {
        this.additionalCrop = crop;
    }

    public FilterFrameInfo.FilterFrameEqArgs getEqArgs() {
        if (config == null || config.eq == null || config.eq.isNoop()) {
            return null;
        }
        FilterFrameInfo.FilterFrameEqArgs eq = new FilterFrameInfo.FilterFrameEqArgs();
        eq.contrast = config.eq.contrast == null ? null : String.format(Locale.ROOT, "%.3f", config.eq.contrast);
        eq.brightness = config.eq.brightness == null ? null : String.format(Locale.ROOT, "%.3f", config.eq.brightness);
        eq.saturation = config.eq.saturation == null ? null : String.format(Locale.ROOT, "%.3f", config.eq.saturation);
        eq.gamma = config.eq.gamma == null ? null : String.format(Locale.ROOT, "%.3f", config.eq.gamma);
        return eq;
    }

    /** How far the picture is magnified at the current time (1 when not zoomed). */
    public double getZoomFactor() {
        double factor = 1.0;
        Rectangle2D.Double crop = getStaticCrop();
        if (crop != null && crop.width > 0 && crop.height > 0) {
            factor = 1.0 / Math.max(crop.width, crop.height);
        }
        for (AnnotationConfig.Annotation a : annotations()) {
            if (a != null && a.type == AnnotationConfig.AnnotationType.ZOOM) {
                Active active = active(a);
                if (active != null) {
                    Rectangle2D.Double r = bounds(active.curr.points);
                    if (r.width > 0 && r.height > 0) {
                        factor *= 1.0 / Math.max(r.width, r.height);
                    }
                }
            }
        }
        return factor;
    }

    /** The key frames of an annotation around the current time, or null when it is not active. */
    private record Active(VideoKeyFrame curr, VideoKeyFrame next, boolean eased) {
    }

    private Active active(AnnotationConfig.Annotation a) {
        AnnotationConfig.AnnotationKeyFrame[] kfs = a.keyFrames;
        if (kfs == null || kfs.length == 0) {
            return null;
        }
        double t = globalTime();
        int idx = -1;
        for (int i = 0; i < kfs.length; i++) {
            if (kfs[i] != null && kfs[i].time <= t + 1e-9) {
                idx = i;
            }
        }
        if (idx < 0 || kfs[idx].isTerminal) {
            return null;
        }
        AnnotationConfig.AnnotationKeyFrame c = kfs[idx];
        AnnotationConfig.AnnotationKeyFrame n = idx + 1 < kfs.length ? kfs[idx + 1] : null;
        VideoKeyFrame curr = keyFrame(a, c);
        VideoKeyFrame next = n != null ? keyFrame(a, n) : curr;
        boolean eased = c.isEased && n != null && n.time > c.time && next.points.length == curr.points.length;
        return new Active(curr, next, eased);
    }

    private VideoKeyFrame keyFrame(AnnotationConfig.Annotation a, AnnotationConfig.AnnotationKeyFrame k) {
        VideoKeyFrame f = new VideoKeyFrame();
        f.time = k.time - offset;
        if (a.usesPoints() && k.points != null) {
            f.points = k.points;
        } else {
            Rectangle2D.Double b = k.safeGetBounds();
            f.points = new Point2D.Double[] {new Point2D.Double(b.x, b.y), new Point2D.Double(b.x + b.width, b.y + b.height)};
        }
        return f;
    }

    private static Rectangle2D.Double bounds(Point2D.Double[] points) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point2D.Double p : points) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    private static AnnotationFilterShape shapeOf(AnnotationConfig.Annotation a) {
        if (a.type == AnnotationConfig.AnnotationType.ZOOM) {
            return AnnotationFilterShape.ZOOM;
        }
        if (a.type == AnnotationConfig.AnnotationType.TEXT || a.redactionEffect == AnnotationConfig.RedactionEffect.METADATA) {
            return AnnotationFilterShape.TEXT;
        }
        if (a.shape == AnnotationConfig.AnnotationShape.CIRCLE) {
            return AnnotationFilterShape.ELLIPSE;
        }
        return a.usesPoints() ? AnnotationFilterShape.POLY : AnnotationFilterShape.RECT;
    }

    private static boolean isVideoAnnotation(AnnotationConfig.Annotation a) {
        return a != null && (a.type == AnnotationConfig.AnnotationType.VIDEO_REDACTION
                || a.type == AnnotationConfig.AnnotationType.TEXT || a.type == AnnotationConfig.AnnotationType.ZOOM);
    }

    /**
     * Gives the buffer the video shapes active at the current time: zooms first, then the others
     * in priority order (so text is drawn over redactions).
     */
    public void getVideoRedactions(VideoRedactionBuffer buffer) {
        getVideoRedactions(buffer, null);
    }

    public void getVideoRedactions(VideoRedactionBuffer buffer, TrackElementOverrides overrides) {
        buffer.clear();
        List<AnnotationConfig.Annotation> list = new ArrayList<>();
        for (AnnotationConfig.Annotation a : annotations()) {
            if (isVideoAnnotation(a)) {
                list.add(a);
            }
        }
        if (config != null && config.fullScreenRedaction != null) {
            list.add(0, AnnotationConfig.Annotation.createFullScreenRedaction(config.fullScreenRedaction, config.fullScreenBrightness));
        }
        list.sort(java.util.Comparator
                .comparingInt((AnnotationConfig.Annotation x) -> x.type == AnnotationConfig.AnnotationType.ZOOM ? 0 : 1)
                .thenComparingInt(x -> x.type.getPriority(x.redactionEffect)));
        for (AnnotationConfig.Annotation a : list) {
            Active active = a.isTimed() ? active(a) : new Active(keyFrame(a, firstKeyFrame(a)), keyFrame(a, firstKeyFrame(a)), false);
            if (active == null) {
                continue;
            }
            String text = a.text;
            if (a.redactionEffect == AnnotationConfig.RedactionEffect.METADATA) {
                if (buffer.useBurninCmdForMetadataText()) {
                    continue;
                }
                text = buffer.getMetadataText();
                if (text == null) {
                    continue;
                }
            }
            AnnotationFilterShapeInfo info = new AnnotationFilterShapeInfo(a.redactionEffect, a.brightness, false, text);
            if (a.fontSize != null) {
                info.fontSize = a.fontSize;
            }
            info.colour = a.fontColour;
            buffer.addRedaction(shapeOf(a), info, active.curr, active.next, time, active.eased);
        }
    }

    private static AnnotationConfig.AnnotationKeyFrame firstKeyFrame(AnnotationConfig.Annotation a) {
        if (a.keyFrames != null && a.keyFrames.length > 0 && a.keyFrames[0] != null) {
            return a.keyFrames[0];
        }
        AnnotationConfig.AnnotationKeyFrame k = new AnnotationConfig.AnnotationKeyFrame();
        k.bounds = new Rectangle2D.Double(0.01, 0.93, 0.64, 0.05);
        return k;
    }

    /**
     * Gives the buffer the audio redactions active at the current time, with their start and end
     * (null: to the end) in media time.
     */
    public void getAudioRedactions(AudioRedactionBuffer buffer) {
        buffer.clear();
        double t = globalTime();
        for (AnnotationConfig.Annotation a : annotations()) {
            if (a == null || a.type != AnnotationConfig.AnnotationType.AUDIO_REDACTION || a.keyFrames == null) {
                continue;
            }
            for (int i = 0; i < a.keyFrames.length; i++) {
                AnnotationConfig.AnnotationKeyFrame k = a.keyFrames[i];
                if (k == null || k.isTerminal || k.time > t + 1e-9) {
                    continue;
                }
                AnnotationConfig.AnnotationKeyFrame n = i + 1 < a.keyFrames.length ? a.keyFrames[i + 1] : null;
                if (n == null || n.time > t + 1e-9) {
                    buffer.addRedaction(a.redactionEffect, k.time - offset, n == null ? null : n.time - offset);
                }
            }
        }
    }

    private double nextKeyFrameTime(boolean video, double limit) {
        double next = limit;
        double t = globalTime();
        for (AnnotationConfig.Annotation a : annotations()) {
            if (a == null || a.keyFrames == null) {
                continue;
            }
            boolean isVideo = isVideoAnnotation(a);
            boolean isAudio = a.type == AnnotationConfig.AnnotationType.AUDIO_REDACTION;
            if ((video && !isVideo) || (!video && !isAudio)) {
                continue;
            }
            for (AnnotationConfig.AnnotationKeyFrame k : a.keyFrames) {
                if (k != null && k.time > t + 1e-9 && k.time - offset < next) {
                    next = k.time - offset;
                }
            }
        }
        return next;
    }

    /** The media time of the next video key frame after the current time, or the limit when none. */
    public double getNextVideoKeyFrameTime(double limit) {
        return nextKeyFrameTime(true, limit);
    }

    /** The media time of the next audio key frame after the current time, or the limit when none. */
    public double getNextAudioKeyFrameTime(double limit) {
        return nextKeyFrameTime(false, limit);
    }

    /** True when no shape, zoom or full screen redaction touches the picture. */
    public boolean canVideoPassthrough() {
        if (additionalCrop != null) {
            return false;
        }
        if (config == null) {
            return true;
        }
        if (config.fullScreenRedaction != null || config.crop != null || (config.eq != null && !config.eq.isNoop())) {
            return false;
        }
        for (AnnotationConfig.Annotation a : annotations()) {
            if (isVideoAnnotation(a)) {
                return false;
            }
        }
        return true;
    }

    public boolean canAudioPassthrough() {
        for (AnnotationConfig.Annotation a : annotations()) {
            if (a != null && a.type == AnnotationConfig.AnnotationType.AUDIO_REDACTION) {
                return false;
            }
        }
        return true;
    }

    /** True when a metadata burn-in is asked for. */
    public boolean requiresBurninText() {
        for (AnnotationConfig.Annotation a : annotations()) {
            if (a != null && (a.redactionEffect == AnnotationConfig.RedactionEffect.METADATA || a.burninTrack != null)) {
                return true;
            }
        }
        return false;
    }

    /** The timecode track elements of the metadata burn-in, or null when it shows the default set. */
    public List<TimecodeTrackElementType> getTimecodeTrackElements() {
        for (AnnotationConfig.Annotation a : annotations()) {
            if (a != null && a.burninTrack != null && a.burninTrack.elements != null) {
                return a.burninTrack.elements;
            }
        }
        return null;
    }

    /**
     * The elements to burn in: those of the clip after the export's overrides.
     */
    public static List<TimecodeTrackElementType> onlyRequiredTrackElements(List<TimecodeTrackElementType> elements,
            TrackElementOverrides overrides) {
        List<TimecodeTrackElementType> base = elements != null ? elements : List.of(TimecodeTrackElementType.values());
        return overrides != null && overrides.hasOverrides() ? overrides.apply(base) : base;
    }
}
