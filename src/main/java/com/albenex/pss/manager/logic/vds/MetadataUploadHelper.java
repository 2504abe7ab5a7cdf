/*
 * Validates file names sent with uploaded metadata and resolves them inside a target folder.
 * requireSafeSegment is the core check on a single name, and requireSafeRelativePath applies it to
 * every '/'-separated part of a relative path. resolveInFolder combines the single-segment check
 * with canonical path resolution to confirm that the file lands directly in the folder. Every
 * failure becomes a VdsExportPostProcessingException with the PP_IO reason, and sanitizeForMessage
 * masks control characters in the quoted name.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.export.ExportFailReason;

import java.io.File;
import java.io.IOException;

/** Operations for safely handling metadata files uploaded by the client PC. */
public class MetadataUploadHelper {

    /** Requires that the relative path uses no Windows separators and that every '/'-separated
     * segment of it is a safe file name.
     * @param uploadedFileName Exactly as received from the client PC in the request
     * @throws VdsExportPostProcessingException if the path is unsafe */
    public static void requireSafeRelativePath(String uploadedFileName) throws VdsExportPostProcessingException {
        // The null and empty tests must run before split, which would otherwise throw on null; a
        // backslash is rejected here for the whole path at once.
        if (uploadedFileName == null || uploadedFileName.isEmpty() || uploadedFileName.contains("\\")) {
            throw new VdsExportPostProcessingException(ExportFailReason.PP_IO,
                    String.format("Unsafe file name '%s' in uploaded metadata", sanitizeForMessage(uploadedFileName)));
        }
        // The -1 limit keeps trailing empty strings, so "a/b/" or "a//b" produces an empty segment
        // that requireSafeSegment rejects; with the default limit a trailing slash would be
        // dropped without error.
        for (String segment : uploadedFileName.split("/", -1)) {
            requireSafeSegment(segment);
        }
    }

    /** Requires that there is a single segment of the file name present.
     * @param uploadedFileName Exactly as received from the client PC in the request */
    public static void requireSafeSegment(String uploadedFileName) throws VdsExportPostProcessingException {
        // Null and empty are tested before the charAt calls, so indexes 0 and length - 1 always
        // exist. Codes below 32 and code 127 are control characters. Leading or trailing
        // whitespace, a trailing dot and ':' are also refused, and File.isAbsolute catches any
        // remaining absolute form of the current platform.
        if (uploadedFileName == null ||
                uploadedFileName.isEmpty() ||
                uploadedFileName.equals(".") ||
                uploadedFileName.equals("..") ||
                uploadedFileName.contains("/") ||
                uploadedFileName.contains("\\") ||
                uploadedFileName.contains(":") ||
                uploadedFileName.chars().anyMatch(c -> c < 32 || c == 127) ||
                Character.isWhitespace(uploadedFileName.charAt(0)) ||
                Character.isWhitespace(uploadedFileName.charAt(uploadedFileName.length() - 1)) ||
                uploadedFileName.endsWith(".") ||
                new File(uploadedFileName).isAbsolute()) {
            throw new VdsExportPostProcessingException(ExportFailReason.PP_IO,
                    String.format("Unsafe file name '%s' in uploaded metadata", sanitizeForMessage(uploadedFileName)));
        }
    }

    /** Checks that the uploaded filename does not contain anything weird. Returns the full path within the folder. */
    public static File resolveInFolder(File folder, String uploadedFileName) throws VdsExportPostProcessingException {
        if (folder == null) {
            throw new VdsExportPostProcessingException(ExportFailReason.PP_IO, "Folder cannot be null");
        }
        // Reject the parent directory segments, Windows separators, absolute paths, and things like that.
        requireSafeSegment(uploadedFileName);
        try {
            // Both sides are canonicalised so that relative or link-containing folder paths
            // compare correctly; for example, folder "exports/." with name "a.json" resolves to
            // the canonical exports folder plus a.json, whose parent equals base.
            File base = folder.getCanonicalFile();
            File resolved = new File(base, uploadedFileName).getCanonicalFile();
            // This should hold true. Unless something unforseen happens with the file system.
            if (!base.equals(resolved.getParentFile())) {
                throw new VdsExportPostProcessingException(ExportFailReason.PP_IO,
                        String.format("Unsafe file name '%s' in uploaded metadata", uploadedFileName));
            }
            return resolved;
        } catch (IOException e) {
            throw new VdsExportPostProcessingException(ExportFailReason.PP_IO,
                    String.format("Cannot resolve file name '%s'", uploadedFileName), e);
        }
    }
    
    private static String sanitizeForMessage(String uploadedFileName) {
        // Each control character is replaced with '?' so that raw characters from the client do
        // not reach the message text; for example, a name with a newline between a and b becomes
        // "a?b".
        return uploadedFileName == null ? 
                "null" :
                uploadedFileName.replaceAll("[\\p{Cntrl}]","?");
    }
}
