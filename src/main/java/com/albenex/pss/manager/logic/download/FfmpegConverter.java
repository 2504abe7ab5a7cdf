/*
 * Turns a MediaFileConversionInfo into an ffmpeg argument list and runs the tool through
 * ConversionProcessRunner. When sandboxing is enabled, the process is boxed with the input
 * filename and the destination's parent directory. The output extension picks the container
 * options, mov or mp4 for video and jpeg for a still frame, and the video and audio dispositions
 * pick each stream's codec flags and stream mapping. The destination path always comes last, and
 * the tool's return code is passed back.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Sandbox;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FfmpegConverter implements MediaConverter {

    @Override
    public int convert(MediaFileConversionInfo info, String toolPath, String filename, File dest, int hangTimeout,
                       Map<String, String> env, Map<String, String> headers) throws InterruptedException, IOException {
        Sandbox sandbox = null;
        if (Sandbox.isSandboxingEnabled()) {
            sandbox = Sandbox.boxFFMpeg(Collections.singletonList(filename), Collections.singletonList(dest.getParent()),
                    false);
        }
        // The options list starts with -noautorotate.
        List<String> args = CollectionUtil.list("-noautorotate");
        // All headers go into a single "-headers" option, each line ending in CRLF, ahead of "-i" so
        // they apply to the input.
        if (headers != null && !headers.isEmpty()) {
            StringBuilder headerLines = new StringBuilder();
            headers.forEach((header, value) -> {
                headerLines.append(header).append(": ").append(value).append("\r\n");
            });
            args.add("-headers");
            args.add(headerLines.toString());
        }
        args.addAll(CollectionUtil.list("-i", filename));
        args.addAll(CollectionUtil.list("-map_metadata", "0"));
        boolean mov = info.newFileExtension.equals("mov") || info.newFileExtension.equals("mp4");
        boolean jpg = info.newFileExtension.equals("jpeg");
        if (mov) {
            // For mov or mp4, streams are copied by default; the codec options added below for a
            // transcoded stream use stream-specific flags.
            args.addAll(CollectionUtil.list("-c", "copy"));
        }
        // Explicit -map options are added only when both dispositions are known; otherwise
        // ffmpeg's default stream selection applies.
        boolean mapStreams = info.video != MediaFileConversionInfo.StreamDisposition.UNKNOWN
                && info.audio != MediaFileConversionInfo.StreamDisposition.UNKNOWN;
        switch (info.video) {
            case TRANSCODE:
                if (mov) {
                    // The bit rate defaults to 4,000,000, and the buffer is at least 2,000,000: a
                    // rate of 1,500,000 gives bufsize 2,000,000, while 6,000,000 gives 6,000,000.
                    int bitRate = info.newVideoBitRate == null ? 4000000 : info.newVideoBitRate;
                    args.addAll(CollectionUtil.list(
                        "-vcodec", "h264",
                        "-vsync", "vfr",
                        "-pix_fmt:v", "yuv420p",
                        "-profile:v", "baseline",
                        "-preset:v", "fast",
                        "-g", "50",
                        "-maxrate:v", Integer.toString(bitRate),
                        "-bufsize:v", Integer.toString(Math.max(2000000, bitRate)),
                        "-vf", "yadif=deint=1"
                    ));
                }
                // A jpeg output keeps just one video frame.
                if (jpg) {
                    args.add("-frames:v");
                    args.add("1");
                }
                if (info.newVideoResolution != null) {
                    args.addAll(CollectionUtil.list("-s", info.newVideoResolution.width + "x" + info.newVideoResolution.height));
                }
                break;
            case COPY:
                args.addAll(CollectionUtil.list("-c:v", "copy"));
                break;
            case DISCARD:
            // DISCARD and NONE both drop the video stream.
            case NONE:
                args.add("-vn");
                break;
            default:
                break;
        }
        switch (info.audio) {
            case TRANSCODE:
                if (mov) {
                    args.addAll(CollectionUtil.list(
                        "-acodec", "aac",
                        "-strict", "-2",
                        "-ar", "48000",
                        "-cutoff", "15000",
                        "-b:a", "64000",
                        "-async", "1"
                    ));
                }
                if (info.newAudioChannelCount != null) {
                    args.addAll(CollectionUtil.list("-ac", info.newAudioChannelCount + ""));
                }
                break;
            case COPY:
                args.addAll(CollectionUtil.list("-c:a", "copy"));
                break;
            // DISCARD and NONE both drop the audio stream.
            case DISCARD:
            case NONE:
                args.add("-an");
                break;
            default:
                break;
        }
        if (mapStreams) {
            if (info.video.shouldOutput()) {
                args.addAll(CollectionUtil.list("-map", "v:0"));
            }
            if (info.audio.shouldOutput()) {
                // The audio stream index defaults to 0, e.g. index 2 maps "a:2".
                args.addAll(CollectionUtil.list("-map", "a:" + (info.audioStreamIndex == null ? 0 : info.audioStreamIndex)));
            }
        }
        args.add(dest.toString());
        return ConversionProcessRunner.run(toolPath, args, "ffmpeg-convert", sandbox, hangTimeout, env);
    }
}
