/*
 * Works out, from ffprobe output for one media file, how to convert it: whether its audio and
 * video are copied, transcoded or dropped, which file extension the result gets, and any new
 * resolution, bit rate or size estimate. probeFileType runs ffprobe and, for gif, runs it again.
 * computeRequiredConversion then classifies the container and its streams. When an ISO media video
 * would be copied, IsomBoxProbe adds box-level facts. finalizeConversion applies the resolution
 * and bit rate limits from FileProbeCapability last. All of these steps edit one
 * MediaFileConversionInfo in place, so their order matters.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.FfProbeJsonOutput.Stream;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.VideoGeneration;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Invokes and interprets the output of ffprobe.
 */
public class FileProbeHandler {
    private static final Log LOG = Log.makeLog();

    /**
     * Returns null when the ffprobe output has no format name or no streams, or when no stream
     * would be output. The box-level overload of computeRequiredConversion only runs when
     * requiresJavaProbe holds. finalizeConversion runs last because it can still turn a copied
     * video into a transcode and set its size and bit rate.
     */
    public static MediaFileConversionInfo probeFileType(String probeToolPath, String filename, String path, FileProbeCapability fileProbeCapability, boolean enableHeicLib) throws InterruptedException, IOException {
        Gson gson = new GsonBuilder().create();

        // No HTTP headers are passed for a local path, and the last flag is false on this first
        // run.
        FfProbeResponse response = FfProbeRunner.runFfprobe(probeToolPath, path, null, false);
        FfProbeJsonOutput p = response.output;

        // An unusable probe comes back as null, so the log line is skipped and
        // computeRequiredConversion returns null for it.
        p = reprobeForAnimGifs(p, probeToolPath, path, null);
        if (p != null) {
            LOG.info("%s probe: %s", filename, gson.toJson(p));
        }
        MediaFileConversionInfo ci = computeRequiredConversion(p, fileProbeCapability, enableHeicLib);
        if (requiresJavaProbe(ci)) {
            JavaProbeResult jp = IsomBoxProbe.probeIsomFile(path);
            LOG.info("%s jprobe: %s", filename, gson.toJson(jp));
            // This overload returns nothing and only updates ci in place from the box-level
            // result.
            computeRequiredConversion(ci, p, jp, fileProbeCapability);
        }
        finalizeConversion(ci, p, fileProbeCapability);
        return ci;
    }

    /**
     * Returns null for output with no format name or no streams. For gif output it replaces the
     * first probe with a second ffprobe run whose last flag is true. Any other format is returned
     * unchanged.
     */
    private static FfProbeJsonOutput reprobeForAnimGifs(FfProbeJsonOutput p, String probeToolPath, String path, Map<String, String> headers) throws InterruptedException, IOException {
        if (p == null || p.format == null || p.format.format_name == null || p.streams == null || p.streams.isEmpty()) {
            return null;
        }

        if (p.format.format_name.equals("gif")) {
            FfProbeResponse response = FfProbeRunner.runFfprobe(probeToolPath, path, headers, true);
            p = response.output;
        }

        return p;
    }

    /**
     * Picks a branch from format_name in this order: HEIC stills (only when enabled), the mp4/mov
     * family, containers that must be recontained, mp3, single-stream images, and gif. An
     * unmatched name reaches the final check with the dispositions a new MediaFileConversionInfo
     * holds. The method returns null if neither video nor audio would be output.
     */
    public static MediaFileConversionInfo computeRequiredConversion(FfProbeJsonOutput p, FileProbeCapability fileProbeCapability, boolean enableHeicLib) {
        if (p == null || p.format == null || p.format.format_name == null || p.streams == null || p.streams.isEmpty()) return null;

        MediaFileConversionInfo ci = new MediaFileConversionInfo();
        // This test comes first because an ISO media still image could otherwise be taken by the
        // mp4/mov branch below. With enableHeicLib false, such a file falls through to the later
        // tests.
        if (HeicImageDetector.isStillImageInIsobmff(p) && enableHeicLib) {
            // HEIC still image: transcode to jpeg.
            ci.audio = MediaFileConversionInfo.StreamDisposition.NONE;
            ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
            ci.originalVideoCodec = Codec.H265;
            ci.newFileExtension = "jpeg";
            ci.heicStillImage = true;
        } else if (p.format.format_name.contains("mp4") || p.format.format_name.contains("mov")) {
            ci.newFileExtension = "mov";
            checkIsomStreamCompatibility(ci, p, true);
        } else if (p.format.format_name.equals("mpeg") || p.format.format_name.equals("mpegts") || p.format.format_name.equals("avi") || p.format.format_name.equals("asf") || p.format.format_name.equals("matroska,webm") || p.format.format_name.equals("wav")) {
            ci.mustRecontain = true;
            ci.newFileExtension = "mov";
            checkIsomStreamCompatibility(ci, p, !p.format.format_name.equals("avi"));
        } else if (p.format.format_name.equals("mp3")) {
            ci.newFileExtension = "mp3";
            ci.audio = MediaFileConversionInfo.StreamDisposition.COPY;
            ci.video = MediaFileConversionInfo.StreamDisposition.NONE;
        } else if (p.format.format_name.equals("image2") || p.format.format_name.equals("jpeg_pipe") || p.format.format_name.equals("png_pipe") || p.format.format_name.equals("bmp_pipe")) {
            // An image must have exactly one stream, of video type and with a codec name; anything
            // else returns null.
            if (p.streams.size() != 1) return null;
            Stream s = p.streams.get(0);
            if (s == null || !"video".equals(s.codec_type) || s.codec_name == null) return null;
            ci.newFileExtension = "jpeg";
            ci.audio = MediaFileConversionInfo.StreamDisposition.NONE;
            ci.video = MediaFileConversionInfo.StreamDisposition.COPY;
            if (s.codec_name.equals("mjpeg")) {
                // Jpeg is copied as is.
            } else if (s.codec_name.equals("png")) {
                if (fileProbeCapability.supportsPng) {
                    ci.newFileExtension = "png";
                } else {
                    ci.originalVideoCodec = Codec.PNG;
                    ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                }
            } else if (s.codec_name.equals("bmp")) {
                // The limit defaults to 20_000_000 and is compared with format.size. For example,
                // a 25,000,000-byte bmp with no profile limit is transcoded, while one at or below
                // the limit keeps the bmp extension.
                long maxBmpSize = fileProbeCapability.bmpSizeLimit == null ? 20_000_000 : fileProbeCapability.bmpSizeLimit;
                if (p.format.size <= maxBmpSize) {
                    ci.newFileExtension = "bmp";
                } else {
                    ci.originalVideoCodec = Codec.BMP;
                    ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                }
            } else {
                // Unknown codec.
                return null;
            }
            // For a transcoded image the size estimate is its pixel count; a 4000x3000 png gives
            // 12,000,000. The long casts keep large images from overflowing int.
            if (ci.video == MediaFileConversionInfo.StreamDisposition.TRANSCODE) {
                ci.estimatedSize = (long) s.width * (long) s.height;
            }
        } else if (p.format.format_name.equals("gif")) {
            if (p.streams.size() != 1) return null;
            Stream s = p.streams.get(0);
            if (s == null || !"video".equals(s.codec_type) || s.codec_name == null) return null;
            ci.audio = MediaFileConversionInfo.StreamDisposition.NONE;
            ci.newFileExtension = "jpeg";
            ci.video = MediaFileConversionInfo.StreamDisposition.COPY;
            // The gif is copied as is only when the capability supports gif and the file is within
            // the limit, which defaults to 20_000_000. Otherwise it is transcoded.
            long maxGifSize = fileProbeCapability.gifSizeLimit == null ? 20_000_000 : fileProbeCapability.gifSizeLimit;
            if (fileProbeCapability.supportsGif && p.format.size <= maxGifSize) {
                ci.newFileExtension = "gif";
                ci.video = MediaFileConversionInfo.StreamDisposition.COPY;
            } else {
                ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                ci.originalVideoCodec = Codec.GIF;
                // More than one read frame makes the output mov. Zero or one frame gives a jpeg,
                // whose size estimate is its pixel count.
                if (s.nb_read_frames > 1) {
                    ci.newFileExtension = "mov";
                } else {
                    // Still GIF image is output as a .jpeg
                    ci.newFileExtension = "jpeg";
                    ci.estimatedSize = (long) s.width * (long) s.height;
                }
            }
        }
        if (!ci.video.shouldOutput() && !ci.audio.shouldOutput()) {
            // We don't understand any of the contents; we cannot do anything meaningful with this file.
            return null;
        }
        return ci;
    }

    /**
     * Decide what ci.video and ci.audio should be.
     */
    private static void checkIsomStreamCompatibility(MediaFileConversionInfo ci, FfProbeJsonOutput p, boolean formatHasPtsFidelity) {
        // Both dispositions start at NONE. Only the first video stream is judged. Every audio
        // stream is offered with its own index among audio streams: streams ordered video, audio,
        // audio give audio indices 0 and 1. Null streams and other codec types are skipped and do
        // not advance either counter.
        int aindex = 0;
        int vindex = 0;
        ci.video = MediaFileConversionInfo.StreamDisposition.NONE;
        ci.audio = MediaFileConversionInfo.StreamDisposition.NONE;
        for (Stream s : p.streams) {
            if (s == null || s.codec_type == null) continue;
            int streamIndex = 0;
            switch (s.codec_type) {
                case "video":
                    streamIndex = vindex++;
                    if (streamIndex > 0) continue;  // Only process the first stream.
                    computeIsomVideoCodecCompatibility(ci, s, formatHasPtsFidelity);
                    break;
                case "audio":
                    streamIndex = aindex++;
                    computeIsomAudioCodecCompatibility(ci, streamIndex, s);
                    break;
            }
        }
    }

    /**
     * Decide what ci.video should be.
     */
    private static void computeIsomVideoCodecCompatibility(MediaFileConversionInfo ci, Stream s, boolean formatHasPtsFidelity) {
        // An empty codec name becomes "none", which reaches the default branch and discards the
        // video.
        switch (StringUtil.defaultIfEmpty(s.codec_name, "none")) {
            case "mpeg4":
                ci.originalVideoCodec = Codec.MPEG4;
                ci.video = MediaFileConversionInfo.StreamDisposition.COPY;
                break;
            case "msmpeg4v1":
            case "msmpeg4v2":
            case "msmpeg4v3":
                ci.originalVideoCodec = Codec.MPEG4;
                ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                break;
            case "mpeg2video":
                ci.originalVideoCodec = Codec.MPEG2VIDEO;
                ci.video = MediaFileConversionInfo.StreamDisposition.COPY;
                break;
            case "mpeg1video":
                ci.originalVideoCodec = Codec.MPEG1VIDEO;
                ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                break;
            case "wmv3":
                ci.originalVideoCodec = Codec.WMV3VIDEO;
                ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                break;
            case "h264":
                ci.originalVideoCodec = Codec.H264;
                if (H264StreamInspector.isNonInterlaceH264StreamWithRecognizedPixelFormat(s)) {
                    ci.video = MediaFileConversionInfo.StreamDisposition.COPY;
                } else {
                    ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                }
                break;
            case "h265":
            case "hevc":
                ci.originalVideoCodec = Codec.H265;
                ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                break;
            case "mjpeg":
                ci.originalVideoCodec = Codec.JPEG;
                ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                break;
            default:
                LOG.info("Discarding video codec %s", s.codec_name);
                ci.video = MediaFileConversionInfo.StreamDisposition.DISCARD;
                break;
        }
        // This only downgrades COPY. A source from a container passed as lacking pts fidelity that
        // reports any has_b_frames value other than 0 is re-encoded.
        if (ci.video == MediaFileConversionInfo.StreamDisposition.COPY && !formatHasPtsFidelity) {
            if (s.has_b_frames != 0) {
                // Video with b frames from a container without pts fidelity must be re-encoded.
                ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
            }
        }
    }

    /**
     * Decide what ci.audio might be; a later, better stream may replace the selection.
     */
    private static void computeIsomAudioCodecCompatibility(MediaFileConversionInfo ci, int audioStreamIndex, Stream s) {
        Codec c;
        MediaFileConversionInfo.StreamDisposition d;
        // Each case only sets a candidate codec and disposition; ci is changed at the end, and
        // only if this stream wins.
        switch (StringUtil.defaultIfEmpty(s.codec_name, "none")) {
            case "mp2":
                c = Codec.MP2;
                d = MediaFileConversionInfo.StreamDisposition.COPY;
                break;
            case "mp3":
                c = Codec.MP3;
                d = MediaFileConversionInfo.StreamDisposition.COPY;
                break;
            case "pcm_mulaw":
                c = Codec.ULAW;
                d = MediaFileConversionInfo.StreamDisposition.COPY;
                break;
            case "pcm_alaw":
                c = Codec.ALAW;
                d = MediaFileConversionInfo.StreamDisposition.COPY;
                break;
            case "pcm_s16le":
                c = Codec.PCM_S16LE;
                d = MediaFileConversionInfo.StreamDisposition.COPY;
                break;
            case "aac":
                c = Codec.AAC;
                d = MediaFileConversionInfo.StreamDisposition.COPY;
                break;
            case "ac3":
                c = Codec.AC3;
                d = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                break;

            // Codecs that always need transcoding.
            case "adpcm_ms":
                c = Codec.ADPCM_MS;
                d = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                break;
            case "pcm_s24le":
                c = Codec.PCM_S24LE;
                d = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                break;
            case "wmav2":
                c = Codec.WMAV2;
                d = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                break;
            case "wmapro":
                c = Codec.WMAPRO;
                d = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                break;
            case "opus":
                c = Codec.OPUS;
                d = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                break;

            default:
                // The log only fires while nothing has been selected, so an unknown stream after a
                // usable one is dropped silently.
                if (!ci.audio.shouldOutput()) {
                    LOG.info("Discarding audio stream %s unrecognized codec %s", audioStreamIndex, s.codec_name);
                }
                c = null;
                d = MediaFileConversionInfo.StreamDisposition.DISCARD;
        }
        // A stream reporting zero channels is discarded even when its codec is known.
        if (d.shouldOutput() && s.channels == 0) {
            if (!ci.audio.shouldOutput()) {
                LOG.info("Discarding audio stream %s codec %s (channels = 0)", audioStreamIndex, s.codec_name);
            }
            c = null;
            d = MediaFileConversionInfo.StreamDisposition.DISCARD;
        }
        // The current selection is kept unless this stream is outputtable and either nothing is
        // selected yet or its codec ranks higher. For example, aac then mp3 keeps aac, while mp3
        // then aac switches to aac.
        if (!d.shouldOutput() || (ci.audio.shouldOutput() && !isBetterAudioCodec(c, ci.originalAudioCodec))) {
            // Turning NONE into DISCARD records that an audio stream was seen but none was usable;
            // a later usable stream still replaces DISCARD.
            if (ci.audio == MediaFileConversionInfo.StreamDisposition.NONE) {
                // No usable audio stream so far.
                ci.audio = MediaFileConversionInfo.StreamDisposition.DISCARD;
            }
            return;
        }

        // Select this audio stream and codec id.
        if (ci.audio.shouldOutput()) {
            LOG.info("Discarding audio stream %s codec %s (prefer codec %s)", ci.audioStreamIndex, ci.originalAudioCodec, c);
        }
        ci.originalAudioCodec = c;
        ci.audio = d;
        ci.audioStreamIndex = audioStreamIndex;
        // The downmix runs after selection, so even a COPY codec such as aac with 6 channels
        // becomes TRANSCODE with 2 channels.
        if (ci.audio.shouldOutput() && s.channels > 2) {
            // If there are more than 2 channels, downmix to stereo.
            ci.audio = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
            ci.newAudioChannelCount = 2;
        }
    }

    // Least preferred to most preferred codecs.
    private static final Codec[] PREFERRED_CODECS = {Codec.MP2, Codec.MP3, Codec.AC3, Codec.AAC};

    /**
     * Codecs outside PREFERRED_CODECS get index -1. They never replace a listed codec, and any
     * listed codec replaces them. For example, mp2 (0) beats a selected pcm_s16le (-1), and MP3
     * (1) beats MP2 (0).
     */
    private static boolean isBetterAudioCodec(Codec c, Codec originalAudioCodec) {
        if (originalAudioCodec == null) return true;
        int newIndex = Arrays.asList(PREFERRED_CODECS).indexOf(c);
        int originalIndex = Arrays.asList(PREFERRED_CODECS).indexOf(originalAudioCodec);
        return newIndex > originalIndex;
    }

    /**
     * Return true when conditions are met for performing additional analysis for the video stream, if it is being copied
     * and it may have b frames.
     */
    static boolean requiresJavaProbe(MediaFileConversionInfo ci) {
        // True only for a non-null ci whose mov output copies H.264, MPEG-4 or MPEG-2 video
        // without recontaining.
        return ci != null && isCopyingVideoCodecFromIsomWithPframesWithoutTranscode(ci);
    }

    /**
     * Return true when conditions are met for performing additional analysis for the video stream.
     */
    private static boolean isCopyingVideoCodecFromIsomWithPframesWithoutTranscode(MediaFileConversionInfo ci) {
        return "mov".equals(ci.newFileExtension) && !ci.mustRecontain && ci.video == MediaFileConversionInfo.StreamDisposition.COPY &&
                (ci.originalVideoCodec == Codec.H264 || ci.originalVideoCodec == Codec.MPEG4 || ci.originalVideoCodec == Codec.MPEG2VIDEO);
    }

    /**
     * Process the JavaProbeResult to determine whether media conversion is required.
     */
    static void computeRequiredConversion(MediaFileConversionInfo ci, FfProbeJsonOutput fp, JavaProbeResult jp, FileProbeCapability fileProbeCapability) {
        // The condition is checked again, so calling this overload directly is a no-op unless ci
        // would still copy such video.
        if (!isCopyingVideoCodecFromIsomWithPframesWithoutTranscode(ci)) {
            return;
        }

        // When stssMissing is set, video is transcoded if fp lists any video stream. Without one,
        // ci is left as it was.
        if (jp.stssMissing) {
            // The file has no sync sample table; transcode the video.
            Stream s;
            for (Iterator<Stream> iter = fp.streams.iterator(); iter.hasNext(); ) {
                s = iter.next();
                if ("video".equals(s.codec_type)) {
                    ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                    return;
                }
            }
            return;
        }

        // Only a result that needs no conversion is changed. It is recontained into mov when
        // jp.fMp4 is set, or when the mdats count exceeds a non-null mdatLimit.
        if (!ci.isConversionRequired() && (jp.fMp4 || (fileProbeCapability.mdatLimit != null && jp.mdats > fileProbeCapability.mdatLimit))) {
            // Re-mux mp4 clips that were computed to not need transcoding into mov.
            ci.mustRecontain = true;
            ci.newFileExtension = "mov";
        }
    }

    /**
     * Only mov output is adjusted. The display aspect ratio and limits are applied to each video
     * stream in fp while video is still being output. It does nothing when ci is null.
     */
    public static void finalizeConversion(MediaFileConversionInfo ci, FfProbeJsonOutput fp, FileProbeCapability fileProbeCapability) {
        if (ci == null) {
            return;
        }
        if ("mov".equals(ci.newFileExtension)) {
            for (Stream s: fp.streams) {
                if (ci.video.shouldOutput() && "video".equals(s.codec_type)) {
                    ci.originalDar = getDar(s);

                    Integer videoResolutionLimit = fileProbeCapability.videoResolutionLimit != null ? fileProbeCapability.videoResolutionLimit : 1080;
                    // With the default limit of 1080, maxPixels is 1080*1080*16/9 = 2,073,600,
                    // exactly 1920x1080. A 3840x2160 source has 8,294,400 pixels, which exceeds
                    // this and forces a transcode; so does any source whose shorter side exceeds
                    // the limit.
                    long maxPixels = (long) videoResolutionLimit * (long) videoResolutionLimit * 16 / 9;
                    if (((long) s.height * (long) s.width) > maxPixels || Math.min(s.height, s.width) > videoResolutionLimit) {
                        ci.video = MediaFileConversionInfo.StreamDisposition.TRANSCODE;
                        Dimension fullRes = ci.originalDar.getDisplaySize(new Dimension(s.width, s.height));
                        // Determine a resolution within maxPixels, preserving the aspect ratio while
                        // limiting the shorter dimension to videoResolutionLimit.
                        int h;
                        int w;
                        if (s.width > s.height) {
                            // Landscape orientation.
                            h = 2 * Math.min(videoResolutionLimit / 2, (int) Math.round(Math.sqrt((double) fullRes.height * (double) maxPixels / (double) fullRes.width) / 2));
                            w = (int) Math.round((double) fullRes.width * (double) h / (double) fullRes.height);
                        } else {
                            // Portrait orientation.
                            w = 2 * Math.min(videoResolutionLimit / 2, (int) Math.round(Math.sqrt((double) fullRes.width * (double) maxPixels / (double) fullRes.height) / 2));
                            h = (int) Math.round((double) fullRes.height * (double) w / (double) fullRes.width);
                        }
                        // Clearing the lowest bit rounds each side down to even, so 1441 becomes
                        // 1440.
                        ci.newVideoResolution = new Dimension(w & (~1), h & (~1)); // h & w (rounded down to even numbers)
                    }

                    if (ci.video == MediaFileConversionInfo.StreamDisposition.TRANSCODE) {
                        // An odd source size is rounded up to even. A downscaled resolution set
                        // above is kept as is.
                        if (ci.newVideoResolution == null && ((s.width & 1) != 0 || (s.height & 1) != 0)) {
                            ci.newVideoResolution = new Dimension((s.width + 1) & ~1, (s.height + 1) & ~1); // h & w (rounded up to even numbers)
                        }
                        if (s.width > 0 && s.height > 0) {
                            ci.originalVideoSize = new Dimension(s.width, s.height);
                        }

                        Dimension newResolution = (ci.newVideoResolution != null ? ci.newVideoResolution : new Dimension(s.width, s.height));
                        long newPixelCount = (long) newResolution.width * (long) newResolution.height;

                        // The bit rate budget for 1920x1080 defaults to 8_000_000 when the profile
                        // gives none.
                        double newBitRateAt1080p = fileProbeCapability.videoTranscodeBitRate != null ? fileProbeCapability.videoTranscodeBitRate : 8_000_000;
                        double bitRateScaler;
                        // At or below 1080p, the ratio of VideoGeneration rates is used. Above it,
                        // the scale grows linearly: 2560x1440 is 3,686,400/2,073,600 ≈ 1.78,
                        // giving about 14,222,222 at the default rate.
                        if (newPixelCount <= (1920L * 1080)) {
                            bitRateScaler = (double) VideoGeneration.getVideoBitRate(newResolution) / (double) VideoGeneration.getVideoBitRate(new Dimension(1920, 1080));
                        } else {
                            // Scale linearly with the pixel count relative to 1920x1080, capped at 4x.
                            bitRateScaler = Math.min(4, (double) newPixelCount / (double) (1920L * 1080));
                        }
                        // Ratios within 1% of 1 are snapped to exactly 1, so a near-1080p output
                        // gets the full configured rate.
                        if (bitRateScaler > 0.99 && bitRateScaler < 1.01) {
                            bitRateScaler = 1.0;
                        }

                        ci.newVideoBitRate = (int) Math.round(newBitRateAt1080p * bitRateScaler);
                        // The estimate is 10% above duration times bit rate, plus 20,000. For
                        // example, 10 seconds at 8,000,000 gives 88,020,000.
                        ci.estimatedSize = (long) (fp.format.duration * ci.newVideoBitRate * 1.1 + 20_000);
                    }
                }
            }
        }
    }

    /**
     * Parses display_aspect_ratio as two integers joined by a colon, so "16:9" calls
     * VideoDar.from(16, 9, width, height). A missing, malformed or non-numeric value falls back to
     * SQUARE_PIXELS.
     */
    private static VideoDar getDar(Stream s) {
        if (s.display_aspect_ratio != null) {
            String[] bits = s.display_aspect_ratio.split(":");
            if (bits.length == 2) {
                try {
                    return VideoDar.from(Integer.parseInt(bits[0]), Integer.parseInt(bits[1]), s.width, s.height);
                } catch (NumberFormatException e) {
                    // discard dar
                }
            }
        }
        return VideoDar.SQUARE_PIXELS;
    }
}
