/*
 * Works out and verifies MIME types for theme resource files. A type is first inferred from the
 * file name through a MimetypesFileTypeMap extended with mp4, ico and apng entries, then checked
 * against the set allowed for each resource type. It is finally confirmed from the content: icons
 * by comparing their first four bytes with a fixed header, other media by running ffprobe and
 * matching format and codec names. Any failure is reported as an InvalidThemeResourceException.
 * getResourceMimeType separately reports the type of a stored resource, or a built-in default when
 * none is overridden.
 */
package com.albenex.pss.manager.logic.themeResource;

import com.albenex.pss.importer.FfProbeJsonOutput;
import com.albenex.pss.importer.FfProbeJsonOutput.Stream;
import com.albenex.pss.importer.FfProbeResponse;
import com.albenex.pss.importer.FfProbeRunner;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.TempFileAccess;
import com.albenex.pss.manager.logic.themeResource.ThemeResourceLogic.InvalidThemeResourceException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.ThemeResource.ThemeResourceType;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MultiSet;

import jakarta.activation.MimetypesFileTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.util.Arrays;

import static com.albenex.pss.manager.model.ThemeResource.ThemeResourceType.EXPORT_OVERLAY;
import static com.albenex.pss.manager.model.ThemeResource.ThemeResourceType.FAVICON;
import static com.albenex.pss.manager.model.ThemeResource.ThemeResourceType.LOGIN_BACKGROUND;
import static com.albenex.pss.manager.model.ThemeResource.ThemeResourceType.LOGIN_LOGO;
import static com.albenex.pss.manager.model.ThemeResource.ThemeResourceType.NAVBAR_LOGO;
import static com.albenex.pss.manager.model.ThemeResource.ThemeResourceType.PDF_AUDIT_REPORT_LOGO;
import static com.albenex.pss.util.StringUtil.areEqual;
import static com.albenex.pss.util.StringUtil.isEmpty;

public class ThemeResourceFileTypeLogic {
    private static final Log LOG = Log.makeLog();
    /**
     * Shared static map; the static block adds entries for extensions the default mapping may not
     * cover.
     */
    private static final MimetypesFileTypeMap FILE_TYPE_MAP = new MimetypesFileTypeMap();
    private static final String MIME_TYPE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_PNG = "image/png";
    private static final String MIME_TYPE_GIF = "image/gif";
    private static final String MIME_TYPE_MP4 = "video/mp4";
    private static final String MIME_TYPE_ICO = "image/vnd.microsoft.icon";

    /**
     * Allowed MIME types keyed by resource type, filled once in the static block and only read
     * afterwards.
     */
    private static final MultiSet<ThemeResourceType, String> VALID_MIME_TYPES  = new MultiSet<>();

    static {
        // Each line is a MIME type followed by extensions, with both case variants listed for mp4
        // and ico; apng maps to image/png, so animated PNGs pass as PNG.
        FILE_TYPE_MAP.addMimeTypes("video/mp4                mp4 m4v MP4\n" +
                                   "image/vnd.microsoft.icon ico ICO\n" +
                                   "image/png                apng\n");

        VALID_MIME_TYPES.add(LOGIN_BACKGROUND, MIME_TYPE_JPEG);
        VALID_MIME_TYPES.add(LOGIN_BACKGROUND, MIME_TYPE_GIF);
        VALID_MIME_TYPES.add(LOGIN_BACKGROUND, MIME_TYPE_PNG);
        VALID_MIME_TYPES.add(LOGIN_BACKGROUND, MIME_TYPE_MP4);

        VALID_MIME_TYPES.add(LOGIN_LOGO, MIME_TYPE_JPEG);
        VALID_MIME_TYPES.add(LOGIN_LOGO, MIME_TYPE_GIF);
        VALID_MIME_TYPES.add(LOGIN_LOGO, MIME_TYPE_PNG);

        VALID_MIME_TYPES.add(NAVBAR_LOGO, MIME_TYPE_JPEG);
        VALID_MIME_TYPES.add(NAVBAR_LOGO, MIME_TYPE_GIF);
        VALID_MIME_TYPES.add(NAVBAR_LOGO, MIME_TYPE_PNG);

        // Export overlays accept PNG only.
        VALID_MIME_TYPES.add(EXPORT_OVERLAY, MIME_TYPE_PNG);

        VALID_MIME_TYPES.add(PDF_AUDIT_REPORT_LOGO, MIME_TYPE_JPEG);
        VALID_MIME_TYPES.add(PDF_AUDIT_REPORT_LOGO, MIME_TYPE_PNG);
        VALID_MIME_TYPES.add(PDF_AUDIT_REPORT_LOGO, MIME_TYPE_GIF);

        VALID_MIME_TYPES.add(FAVICON, MIME_TYPE_ICO);
        VALID_MIME_TYPES.add(FAVICON, MIME_TYPE_PNG);
    }

    /**
     * Compared byte for byte with the first four bytes of a file whose name says it is an icon.
     */
    private static final byte[] ICO_FILE_HEADER = {0x00, 0x00, 0x01, 0x00};

    private Logic logic;

    ThemeResourceFileTypeLogic(Logic logic) {
        this.logic = logic;
    }

    /**
     * A stored resource's type comes from its file name; with no resource, the default for the
     * type is returned.
     */
    public String getResourceMimeType(ThemeResourceType type, ThemeResource themeResource) {
        if (themeResource != null) {
            return getMimeTypeFromFileName(themeResource.getImageFile());
        } else {
            return getNonOverridenThemeResourceType(type);
        }
    }

    /**
     * Three checks run in order: the extension is known, it is allowed for the type, and the
     * content agrees. E.g. "logo.png" for EXPORT_OVERLAY gives image/png, which is allowed, but if
     * the bytes are JPEG, ffprobe yields image/jpeg and the mismatch throws.
     */
    public void validateThemeResourceFile(ThemeResourceType type, AttachedFile af) throws InvalidThemeResourceException {
        String mimeType = getMimeTypeFromFileName(af);
        if (mimeType == null) {
            throw new InvalidThemeResourceException("This type of file is not accepted");
        } else if (!isValidMimeTypeForResourceType(type, mimeType)) {
            throw new InvalidThemeResourceException("File of type " + mimeType + " is not allowed for " + type);
        }

        String probedMimeType = probeFileMimeType(mimeType, af);
        if (!areEqual(mimeType, probedMimeType)) {
            throw new InvalidThemeResourceException("File type inferred from extension (" + mimeType
                    + ") does not match actual file type (" + probedMimeType + ")");
        }
    }

    private boolean isValidMimeTypeForResourceType(ThemeResourceType type, String mimeType) {
        // A null type is always rejected rather than looked up.
        return (type != null) && VALID_MIME_TYPES.get(type).contains(mimeType);
    }

    private String probeFileMimeType(String expectedMimeType, AttachedFile af) throws InvalidThemeResourceException {
        // The file stays locked while it is probed; any IOException, including an interrupted
        // probe, is reported as an inaccessible file.
        try (LockedFileStoreFile f = logic.getLockedFileStoreFile(af)) {
            // Icons are checked by their header instead of by ffprobe.
            if (expectedMimeType.equals(MIME_TYPE_ICO)) {
                return probeIconFileMimeType(f);
            } else {
                return probeMediaFileMimeType(f);
            }
        } catch (IOException e) {
            LOG.error(e, "Unable to read theme resource file");
            throw new InvalidThemeResourceException("Unable to verify file - file is inaccessible");
        }
    }

    private String probeIconFileMimeType(LockedFileStoreFile f) throws IOException, InvalidThemeResourceException {
        // Only a four-byte read equal to the header is accepted; anything else falls through to
        // the exception.
        try (InputStream is = f.readSlice(0, 4)) {
            byte[] data = IoUtil.readBytes(4, is, false);
            if (Arrays.areEqual(ICO_FILE_HEADER, data)) {
                return MIME_TYPE_ICO;
            }
        }

        throw new InvalidThemeResourceException("Unable to verify file type by examining file");
    }

    private String probeMediaFileMimeType(LockedFileStoreFile f) throws IOException, InvalidThemeResourceException {
        // The temp file access supplies the argument ffprobe reads and is closed once the probe is
        // done.
        try (TempFileAccess access = logic.tempFileAccessLogic().access(f)) {
            LOG.info("Probing %s", f);
            FfProbeResponse probeResponse = runFfprobe(access);
            LOG.info("Probe result %s", MetadataGsonBuilder.createSimpleGson().toJson(probeResponse));

            // A null response and a reported error are both rejected before the output is read.
            if (probeResponse == null) {
                throw new InvalidThemeResourceException("File format check failed (unknown reason)");
            } else if (probeResponse.error != null) {
                throw new InvalidThemeResourceException("File format check failed: " + probeResponse.error);
            }

            return getMimeTypeFromFfprobeOutput(f, probeResponse.output);
        } catch (InterruptedException e) {
            // Rethrown as an IOException subtype so probeFileMimeType turns it into an
            // inaccessible-file error.
            throw new InterruptedIOException("Interrupted while verifying file mime type");
        }
    }

    private String getMimeTypeFromFfprobeOutput(LockedFileStoreFile f, FfProbeJsonOutput output) throws InvalidThemeResourceException {
        // Requires a format name and at least one stream, so the later streams.get(0) calls always
        // have an element.
        if (output == null || output.format == null || output.format.format_name == null) {
            throw new InvalidThemeResourceException("Unrecognized file format");
        } else if (output.streams == null || output.streams.isEmpty()) {
            throw new InvalidThemeResourceException("Unrecognized codec");
        }

        // ffprobe can list several comma-separated format names, e.g. "mov,mp4,m4a,3gp,3g2,mj2";
        // they are tried in order and the first that yields a type wins.
        String[] formatNames = output.format.format_name.split(",");

        for (String formatName : formatNames) {
            if (!isEmpty(formatName)) {
                String mimeType = tryInferMimeTypeFromFormat(formatName, output.streams);
                if (mimeType != null) {
                    return mimeType;
                }
            }
        }

        throw new InvalidThemeResourceException("Unrecognized file format (" + output.format.format_name + ")");
    }

    private String tryInferMimeTypeFromFormat(String formatName, List<Stream> streams) throws InvalidThemeResourceException {
        // Image formats also need the first stream's codec to match; on a mismatch the method
        // returns null so the next format name is tried.
        switch (formatName) {
            case "gif":
                if ("gif".equals(streams.get(0).codec_name)) {
                    return MIME_TYPE_GIF;
                }
                break;
            case "image2":
            case "jpeg_pipe":
                if ("mjpeg".equals(streams.get(0).codec_name)) {
                    return MIME_TYPE_JPEG;
                }
                break;
            case "png_pipe":
                if ("png".equals(streams.get(0).codec_name)) {
                    return MIME_TYPE_PNG;
                }
                break;
            case "apng":
                if ("apng".equals(streams.get(0).codec_name)) {
                    return MIME_TYPE_PNG;
                }
                break;
            // mp4 and mov never fall through: they either pass the stream check and return MP4 or
            // throw.
            case "mp4":
            case "mov":
                checkMp4ValidForThemeResource(streams);
                return MIME_TYPE_MP4;
        }

        return null;
    }

    private void checkMp4ValidForThemeResource(List<Stream> streams) throws InvalidThemeResourceException {
        // Only streams whose codec_type is video are counted; audio and other streams are ignored.
        List<Stream> videoStreams = streams.stream().filter(s -> "video".equals(s.codec_type)).collect(Collectors.toList());

        if (videoStreams.size() > 1) {
            throw new InvalidThemeResourceException("Multiple video streams detected in video");
        } else if (videoStreams.size() < 1) {
            throw new InvalidThemeResourceException("No video stream detected in video");
        }

        Stream videoStream = videoStreams.get(0);
        // Exactly one video stream must exist and its codec must be h264.
        if (!"h264".equals(videoStream.codec_name)) {
            throw new InvalidThemeResourceException("Only H.264 videos are allowed, not " + videoStream.codec_name);
        }
    }

    protected FfProbeResponse runFfprobe(TempFileAccess access) throws InterruptedException, IOException {
        return FfProbeRunner.runFfprobe(logic.getInitSettings().getFfprobeTool(),
                                        access.getFfmpegArgument(), null, false);
    }

    private String getMimeTypeFromFileName(AttachedFile af) {
        // The lookup uses the original file name's extension; an unknown extension yields
        // application/octet-stream, which is mapped to null so callers treat it as not accepted.
        String mimeType = FILE_TYPE_MAP.getContentType(af.getOriginalFileName());
        if (areEqual(mimeType, "application/octet-stream")) {
            mimeType = null;
        }
        return mimeType;
    }


    /**
     * Defaults for resources with no override; other types, such as EXPORT_OVERLAY and
     * PDF_AUDIT_REPORT_LOGO, return null.
     */
    private String getNonOverridenThemeResourceType(ThemeResourceType type) {
        switch (type) {
            case FAVICON: return MIME_TYPE_ICO;
            case NAVBAR_LOGO: return MIME_TYPE_PNG;
            case LOGIN_LOGO: return MIME_TYPE_PNG;
            case LOGIN_BACKGROUND: return MIME_TYPE_JPEG;
            default: return null;
        }
    }

}
