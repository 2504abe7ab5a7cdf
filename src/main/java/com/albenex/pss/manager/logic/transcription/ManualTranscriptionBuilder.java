/*
 * Turns a clip's stored annotation configuration into transcript segments.
 * buildSegmentsFromAnnotations parses the config, keeps caption annotations whose two keyframes
 * form a valid time span, and converts each into a segment. Parsing, voice-tag splitting and
 * duration estimation go through package-private instance methods.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.transcription.TranscriptSegment;
import com.albenex.pss.util.vtt.WebVttCue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ManualTranscriptionBuilder {

    private final IncidentVideoClip clip;

    public ManualTranscriptionBuilder(IncidentVideoClip clip) {
        this.clip = clip;
    }

    public List<TranscriptSegment> buildSegmentsFromAnnotations() {
        // A null parse result, or a config with no annotations, also yields an empty list.
        if (clip.getAnnotationConfig() == null) {
            return Collections.emptyList();
        }

        var config = parseAnnotationConfig(clip.getAnnotationConfig());
        if (config == null || config.annotations == null || config.annotations.length == 0) {
            return Collections.emptyList();
        }

        // Segments keep annotation order, and annotations failing the filter are dropped.
        return Arrays.stream(config.annotations)
                .filter(ManualTranscriptionBuilder::isCaptionAnnotationWithSequentialKeyFrame)
                .map(this::convertAnnotationSegment)
                .toList();
    }

    private static boolean isCaptionAnnotationWithSequentialKeyFrame(AnnotationConfig.Annotation annotation) {
        if (annotation.type != AnnotationConfig.AnnotationType.CAPTION) return false;
        if (annotation.keyFrames.length!=2) return false;  // Need two keyframes to make a sub title

        var first = annotation.keyFrames[0];
        var last = annotation.keyFrames[1];

        // Example: keyframes 1.5 and 4.0 pass, while 3.0 then 2.0, or a negative start, fail;
        // equal times give a zero-length segment.
        return first.time >= 0 && last.time >= first.time;
    }

    TranscriptSegment convertAnnotationSegment(AnnotationConfig.Annotation annotation) {
        // Both the text and the speaker stored on the segment come from this parsed tag, not from
        // the raw annotation text.
        WebVttCue.VoiceTag voiceTag = parseVoiceTag(annotation.text);

        double startTime = annotation.keyFrames[0].time;
        int keyframeCount = annotation.keyFrames.length;

        double endTime;
        // The last keyframe sets the end; with one keyframe the end is the start plus an estimate
        // from the text, so a start of 10.0 with an estimate of 2.5 ends at 12.5.
        if (keyframeCount > 1) {
            var endKeyFrame = annotation.keyFrames[keyframeCount - 1];
            endTime = endKeyFrame.time;
        } else {
            double duration = estimateDurationFromText(voiceTag.getText());
            endTime = startTime + duration;
        }

        TranscriptSegment segment = new TranscriptSegment();
        segment.setStartOffset(startTime);
        segment.setEndOffset(endTime);
        segment.setText(voiceTag.getText());
        segment.setSpeaker(voiceTag.getSpeaker());
        return segment;
    }

    AnnotationConfig parseAnnotationConfig(String configJson){
        return AnnotationConfig.parse(configJson);
    }


    WebVttCue.VoiceTag parseVoiceTag(String text){
        return WebVttCue.VoiceTag.from(text);
    }


    /**
     * Estimates the duration based on the length of the text.
     */
    double estimateDurationFromText(String text){
        return TranscriptSegmentGenerator.estimateDurationFromText(text);
    }

}
