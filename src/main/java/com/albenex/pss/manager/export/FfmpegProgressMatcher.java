/*
 * Each matcher made by the factory wraps one process output stream. It forwards every byte, then
 * feeds it through accept into a bounded line buffer. At each newline, carriage return or close,
 * matchLine parses the first time= value of the buffered line and reports it to the monitor in
 * seconds.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.util.process.ProcessUtils.FilterFactory;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads ffmpeg's progress lines ("... time=00:01:23.45 ...", ended by a carriage return) from its
 * error output and passes the output time to a {@link ProgressMonitor}. The output passes through
 * unchanged.
 */
public final class FfmpegProgressMatcher extends FilterOutputStream {

    /**
     * The groups are an optional minus sign, the hours, two-digit minutes, and seconds with an
     * optional fraction. For example, "time=00:01:23.45" gives "", "00", "01" and "23.45".
     */
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");

    private final ProgressMonitor monitor;
    private final StringBuilder line = new StringBuilder();

    private FfmpegProgressMatcher(OutputStream out, ProgressMonitor monitor) {
        super(out);
        this.monitor = monitor;
    }

    public static FilterFactory createFactory(ProgressMonitor monitor) {
        return os -> new FfmpegProgressMatcher(os, monitor);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        accept((char) (b & 0xff));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        String text = new String(b, off, len, StandardCharsets.ISO_8859_1);
        for (int i = 0; i < text.length(); i++) {
            accept(text.charAt(i));
        }
    }

    @Override
    public void close() throws IOException {
        matchLine();
        super.close();
    }

    private void accept(char c) {
        if (c == '\n' || c == '\r') {
            matchLine();
        } else if (line.length() < 4096) {
            line.append(c);
        }
    }

    private void matchLine() {
        // Empty lines, such as the one between a carriage return and a newline, are skipped
        // without matching.
        if (line.length() > 0) {
            Matcher m = TIME.matcher(line);
            // Negative times are not reported. The example above gives 0*3600 + 1*60 + 23.45 =
            // 83.45 seconds.
            if (m.find() && m.group(1).isEmpty()) {
                double seconds = Integer.parseInt(m.group(2)) * 3600.0 + Integer.parseInt(m.group(3)) * 60.0
                        + Double.parseDouble(m.group(4));
                monitor.outputTimeReached(seconds);
            }
            line.setLength(0);
        }
    }
}
