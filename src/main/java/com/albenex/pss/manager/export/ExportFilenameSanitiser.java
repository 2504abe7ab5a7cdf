package com.albenex.pss.manager.export;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a relative export path rendered from a user's file name template safe to write: the path is
 * split on '/' and '\', "." / ".." and empty elements are dropped (so it cannot leave the export
 * folder), characters that Windows file systems reject (control characters and &lt;&gt;:"|?*) are
 * replaced by '_', and trailing dots and spaces, which Windows drops, are removed from each element.
 * Other characters (spaces, letters of any script) are kept, since the template chose them.
 */
public final class ExportFilenameSanitiser {

    private static final String REPLACEMENT = "_";

    private ExportFilenameSanitiser() {
    }

    /**
     * @param path - relative path, elements separated by '/' (or '\')
     * @return - the safe path, elements joined by '/'; empty when nothing usable is left
     */
    public static String sanitiseFilePath(String path) {
        if (path == null) {
            return "";
        }
        List<String> elements = new ArrayList<>();
        for (String element : path.split("[/\\\\]")) {
            String clean = sanitiseFileName(element);
            if (!clean.isEmpty()) {
                elements.add(clean);
            }
        }
        return String.join("/", elements);
    }

    /**
     * One path element made safe; empty for ".", ".." or an element of only dots and spaces.
     */
    public static String sanitiseFileName(String name) {
        String clean = name.replaceAll("[\\x00-\\x1f<>:\"|?*]", REPLACEMENT).strip();
        int end = clean.length();
        while (end > 0 && (clean.charAt(end - 1) == '.' || clean.charAt(end - 1) == ' ')) {
            end--;
        }
        return clean.substring(0, end);
    }
}
