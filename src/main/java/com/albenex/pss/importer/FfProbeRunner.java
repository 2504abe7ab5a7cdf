/*
 * Builds an ffprobe command that prints JSON with the format, stream and data sections, runs it in
 * the foreground while capturing stdout and stderr, and wraps the outcome in an FfProbeResponse. A
 * nonzero exit becomes a failure carrying stderr's trimmed text, or the exit status when stderr is
 * empty. Otherwise stdout is parsed by Gson into FfProbeJsonOutput. Empty output and malformed
 * JSON are returned as failures, not thrown.
 */
package com.albenex.pss.importer;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Map;

/**
 * Runs ffprobe on a file or URL and parses its JSON output.
 */
public class FfProbeRunner {

    /**
     * "-v error" limits ffprobe's stderr to errors, so the captured stderr can serve as the
     * failure message.
     */
    private static final Log LOG = Log.makeLog();

    private static final Gson GSON = new GsonBuilder().create();

    /**
     * @param probeToolPath the ffprobe executable
     * @param path          a local path or a URL
     * @param headers       HTTP headers to send when path is a URL, or null
     * @param countFrames   count the frames of each stream (slow; fills nb_read_frames)
     */
    public static FfProbeResponse runFfprobe(String probeToolPath, String path, Map<String, String> headers, boolean countFrames) throws InterruptedException, IOException {
        ProcessCommand cmd = ProcessCommand.withArgs(probeToolPath,
                "-v", "error",
                "-print_format", "json",
                "-show_format",
                "-show_streams",
                "-show_data");
        if (countFrames) {
            cmd.add("-count_frames");
        }
        // Each header becomes one CRLF-terminated line in a single -headers value, so {"Accept":
        // "video/mp4"} gives "Accept: video/mp4\r\n".
        if (headers != null && !headers.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> h : headers.entrySet()) {
                sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            cmd.add("-headers", sb.toString());
        }
        // Input options such as -headers take effect only before -i, so the input path goes last.
        cmd.add("-i", path);
        cmd.setDescription("ffprobe");

        ProcessUtils.CaptureFilterFactory stdout = new ProcessUtils.CaptureFilterFactory();
        ProcessUtils.CaptureFilterFactory stderr = new ProcessUtils.CaptureFilterFactory();
        int status = ProcessUtils.execForeground(cmd, stdout.singleton(), stderr.singleton(), true, true, true);
        // Stderr is trimmed so that whitespace-only output counts as empty and falls back to the
        // status message.
        String err = stderr.utf8().trim();
        if (status != 0) {
            LOG.info("ffprobe of %s failed with status %s: %s", path, status, err);
            return FfProbeResponse.failure(err.isEmpty() ? "ffprobe failed with status " + status : err);
        }
        String json = stdout.utf8();
        try {
            FfProbeJsonOutput output = GSON.fromJson(json, FfProbeJsonOutput.class);
            // Gson returns null rather than throwing when the text is empty, so this catches a
            // successful run that printed nothing.
            if (output == null) {
                return FfProbeResponse.failure("ffprobe printed nothing");
            }
            return FfProbeResponse.success(output);
        } catch (JsonParseException e) {
            LOG.warn("Cannot parse ffprobe output for %s: %s", path, e.getMessage());
            return FfProbeResponse.failure("Cannot parse ffprobe output: " + e.getMessage());
        }
    }
}
