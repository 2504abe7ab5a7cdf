/*
 * Rejects external-agent file-push requests whose file names or asset paths are unusable or unsafe
 * as relative paths, throwing a bad-request error at the first rule broken. The two package-level
 * entry points check the request shape, then send every name through validateRelativePath.
 * Directories are allowed only in asset paths, and optional import names are checked only when
 * present.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileElementAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushAddAssetRequestAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushCreateRequestAdto;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

class ExternalAgentFilePushAdtoValidator {
    private static final int MAX_PATH_LENGTH = 255;
    /**
     * Counted per path component in UTF-8 bytes, not chars, so a 100-character component of
     * three-byte characters (300 bytes) fails although the path is only 100 chars long.
     */
    private static final int MAX_NAME_BYTES = 255;
    /**
     * Matches a whole component that is a Windows device name, with optional trailing spaces and
     * any extension, so "con", "COM1.txt" and "Nul .log" all match regardless of case.
     */
    private static final Pattern WINDOWS_RESERVED_NAME = Pattern
            .compile("(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]) *(\\..*)?", Pattern.CASE_INSENSITIVE);
    /**
     * Refuses percent-encoded '.', '/' or '\' anywhere in the path, so "%2e%2e%2f" is rejected
     * just like the literal characters.
     */
    private static final Pattern PERCENT_ENCODED_DOT_OR_SEPARATOR = Pattern.compile("%(2e|2f|5c)",
            Pattern.CASE_INSENSITIVE);

    private ExternalAgentFilePushAdtoValidator() {
    }

    /**
     * The file's own device name must be a single name with no '/', while each element's device
     * file may include subdirectories. A null elements list is allowed, but a null entry in it is
     * not.
     */
    static void validateCreateRequest(ExternalAgentFilePushCreateRequestAdto request) {
        if (request == null || request.file == null) {
            throw PssResource.badRequest("File details are required");
        }
        ExternalAgentFileAdto file = request.file;
        validateFileName(file.deviceFile);
        validateOptionalFileName(file.importFile);

        if (file.elements != null) {
            for (ExternalAgentFileElementAdto element : file.elements) {
                if (element == null) {
                    throw PssResource.badRequest("Asset details are required");
                }
                validateAssetPath(element.deviceFile);
                validateOptionalAssetPath(element.importFile);
            }
        }
    }

    static void validateAddAssetRequest(ExternalAgentFilePushAddAssetRequestAdto request) {
        if (request == null || request.asset == null) {
            throw PssResource.badRequest("Asset details are required");
        }
        validateAssetPath(request.asset.deviceFile);
        validateOptionalAssetPath(request.asset.importFile);
    }

    private static void validateFileName(String fileName) {
        validateRelativePath(fileName, false);
    }

    private static void validateOptionalFileName(String fileName) {
        if (fileName != null) {
            validateFileName(fileName);
        }
    }

    private static void validateAssetPath(String path) {
        validateRelativePath(path, true);
    }

    private static void validateOptionalAssetPath(String path) {
        if (path != null) {
            validateAssetPath(path);
        }
    }

    private static void validateRelativePath(String path, boolean allowDirectories) {
        if (path == null || path.isBlank()) {
            throw PssResource.badRequest("Path is required");
        }

        if (path.length() > MAX_PATH_LENGTH) {
            throw PssResource.badRequest("Path is too long");
        }

        // A leading '/' makes the path absolute. Backslash, colon and <>"|?* are refused
        // everywhere, and '/' only when directories are not allowed, so "a/b.mp4" passes as an
        // asset path but fails as a file name.
        if (path.startsWith("/") || path.contains("\\") || path.contains(":")
                || path.chars().anyMatch(c -> "<>\"|?*".indexOf(c) >= 0)
                || (!allowDirectories && path.contains("/"))
                || PERCENT_ENCODED_DOT_OR_SEPARATOR.matcher(path).find()) {
            throw PssResource.badRequest("Invalid path");
        }

        // The -1 limit keeps trailing empty strings, so "a/" splits to ["a", ""] and "a//b" yields
        // an empty middle component. Both are then rejected as empty.
        for (String component : path.split("/", -1)) {
            if (component.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
                throw PssResource.badRequest("File name is too long");
            }
            // Besides empty, "." and ".." components, names ending in a dot or a space and
            // reserved device names are refused, so "clip." and "AUX.mp4" both fail.
            if (component.isEmpty()
                    || component.equals(".")
                    || component.equals("..")
                    || containsControlCharacter(component)
                    || component.endsWith(".")
                    || component.endsWith(" ")
                    || WINDOWS_RESERVED_NAME.matcher(component).matches()) {
                throw PssResource.badRequest("Invalid path");
            }
        }
    }

    private static boolean containsControlCharacter(String value) {
        return value.chars().anyMatch(Character::isISOControl);
    }
}
