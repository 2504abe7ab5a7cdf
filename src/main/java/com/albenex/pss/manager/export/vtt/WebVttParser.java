package com.albenex.pss.manager.export.vtt;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.util.vtt.WebVttCue;
import com.albenex.pss.util.vtt.WebVttLineParser;
import com.albenex.pss.util.vtt.WebVttParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a WebVTT file into CAPTION annotations, one per cue, each with a keyframe at its start and
 * a terminal keyframe at its end, and the cue text (voice spans kept) as its text. This is the
 * reverse of {@link WebVttGenerator}.
 */
public class WebVttParser {

    private final InputStream input;

    public WebVttParser(InputStream input) {
        this.input = input;
    }

    public AnnotationConfig.Annotation[] parse() throws IOException, WebVttParseException {
        List<AnnotationConfig.Annotation> captions = new ArrayList<>();
        WebVttLineParser parser = new WebVttLineParser((cue, offset) -> captions.add(toCaption(cue)), true);

        // Lines are split on LF (a CR before it is dropped), with the byte offset of each line.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        long offset = 0;
        long lineStart = 0;
        int b;
        while ((b = input.read()) != -1) {
            offset++;
            if (b == '\n') {
                parser.processLine(lineText(line), lineStart);
                line.reset();
                lineStart = offset;
            } else {
                line.write(b);
            }
        }
        if (line.size() > 0) {
            parser.processLine(lineText(line), lineStart);
        }
        parser.processEof();
        return captions.toArray(new AnnotationConfig.Annotation[0]);
    }

    private static String lineText(ByteArrayOutputStream line) {
        String text = line.toString(StandardCharsets.UTF_8);
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        // A byte order mark may start the file.
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        return text;
    }

    private static AnnotationConfig.Annotation toCaption(WebVttCue cue) {
        AnnotationConfig.Annotation caption = new AnnotationConfig.Annotation();
        caption.type = AnnotationConfig.AnnotationType.CAPTION;
        caption.text = cue.getText();
        AnnotationConfig.AnnotationKeyFrame start = new AnnotationConfig.AnnotationKeyFrame();
        start.time = cue.getStartMs() / 1000.0;
        AnnotationConfig.AnnotationKeyFrame end = new AnnotationConfig.AnnotationKeyFrame();
        end.time = cue.getEndMs() / 1000.0;
        end.isTerminal = true;
        caption.keyFrames = new AnnotationConfig.AnnotationKeyFrame[] {start, end};
        return caption;
    }
}
