package com.albenex.pss.manager.util;

import jakarta.activation.MimetypesFileTypeMap;

/**
 * MIME types of files uploaded to outside services, found from their file names.
 */
public class MimeTypesUtil {

    private static final MimetypesFileTypeMap STANDARD_FILE_UPLOAD_TYPES = new MimetypesFileTypeMap();

    static {
        // Types that the default table may not know, for the media and documents uploaded.
        STANDARD_FILE_UPLOAD_TYPES.addMimeTypes("video/mp4 mp4 m4v MP4\n"
                + "video/quicktime mov MOV\n"
                + "video/x-msvideo avi AVI\n"
                + "audio/mpeg mp3 MP3\n"
                + "audio/wav wav WAV\n"
                + "audio/mp4 m4a M4A\n"
                + "image/jpeg jpg jpeg JPG JPEG\n"
                + "image/png png PNG\n"
                + "image/heic heic HEIC\n"
                + "application/pdf pdf PDF\n"
                + "application/zip zip ZIP\n"
                + "application/json json\n"
                + "text/plain txt log\n"
                + "text/csv csv\n");
    }

    /** The map of file name extensions to MIME types for uploads (application/octet-stream when not known). */
    public static MimetypesFileTypeMap standardFileUploadMimeTypes() {
        return STANDARD_FILE_UPLOAD_TYPES;
    }
}
