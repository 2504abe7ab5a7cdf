package com.albenex.pss.manager.export.vtt;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.util.vtt.WebVttCue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Makes WebVTT captions from the CAPTION annotations of a clip. A caption runs from its first
 * keyframe to its last; one with a single keyframe runs until the next caption starts or the clip
 * ends. Times are clamped to the clip, and captions left with no time are dropped.
 */
public class WebVttGenerator {

    private final List<WebVttCue> cues;

    /**
     * @param annotations - the clip's annotations (others than captions are ignored); may be null
     * @param clipLength - clip length in seconds
     */
    public WebVttGenerator(AnnotationConfig.Annotation[] annotations, double clipLength) {
        List<AnnotationConfig.Annotation> captions = new ArrayList<>();
        if (annotations != null) {
            for (AnnotationConfig.Annotation a : annotations) {
                if (a != null && a.type == AnnotationConfig.AnnotationType.CAPTION && a.keyFrames != null && a.keyFrames.length > 0) {
                    captions.add(a);
                }
            }
        }
        captions.sort(Comparator.comparingDouble(a -> a.keyFrames[0].time));
        cues = new ArrayList<>();
        for (int i = 0; i < captions.size(); i++) {
            AnnotationConfig.Annotation caption = captions.get(i);
            double start = Math.max(0.0, caption.keyFrames[0].time);
            double end;
            if (caption.keyFrames.length > 1) {
                end = caption.keyFrames[caption.keyFrames.length - 1].time;
            } else if (i + 1 < captions.size()) {
                end = captions.get(i + 1).keyFrames[0].time;
            } else {
                end = clipLength;
            }
            end = Math.min(end, clipLength);
            if (end <= start) {
                continue;
            }
            cues.add(new WebVttCue(null, Math.round(start * 1000), Math.round(end * 1000), caption.text != null ? caption.text : ""));
        }
    }

    /**
     * The cues in time order.
     */
    public List<WebVttCue> getCues() {
        return cues;
    }

    /**
     * The captions as a WebVTT file.
     */
    public String generate() {
        StringBuilder sb = new StringBuilder("WEBVTT\n\n");
        for (WebVttCue cue : cues) {
            sb.append(formatTime(cue.getStartMs())).append(" --> ").append(formatTime(cue.getEndMs())).append('\n');
            // A blank line would end the cue early, so blank lines inside the text are dropped.
            sb.append(cue.getText().replaceAll("(\\r?\\n)+", "\n").strip()).append("\n\n");
        }
        return sb.toString();
    }

    /**
     * hh:mm:ss.ttt, with more hour digits when needed.
     */
    static String formatTime(long ms) {
        long hours = ms / 3_600_000;
        long minutes = (ms / 60_000) % 60;
        long seconds = (ms / 1000) % 60;
        long millis = ms % 1000;
        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
    }
}
