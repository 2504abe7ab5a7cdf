package com.albenex.pss.user.importer.tool.config;

import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.Map;

/**
 * Fixed settings of the user import tool: the section (CSV) and sheet (spreadsheet) names it
 * understands, keyed by their lower-case name without spaces, the ways to handle users and groups
 * missing from the import data, and how the tool ends.
 */
public final class InternalConfiguration {

    public static final Map<String, String> SUPPORTED_USER_SECTIONS_SHEET_NAMES =
            Map.of("users", "Users", "user", "User");
    public static final Map<String, String> SUPPORTED_GROUP_SECTIONS_SHEET_NAMES =
            Map.of("groups", "Groups", "group", "Group");
    public static final Map<String, String> SUPPORTED_ROLE_SECTIONS_SHEET_NAMES =
            Map.of("roles", "Roles", "role", "Role");
    public static final Map<String, String> SUPPORTED_RELATIONSHIP_SECTIONS_SHEET_NAMES =
            Map.of("relationships", "Relationships", "relationship", "Relationship");
    public static final Map<String, String> SUPPORTED_USER_WIFI_SECTIONS_SHEET_NAMES =
            Map.of("userwifi", "User WiFi", "userwifis", "User WiFis", "wifi", "WiFi", "wifis", "WiFis");

    /**
     * What to do with users and groups on the server that the import data no longer has.
     */
    public enum HandleMissingData {
        DELETE,
        DISABLE,
        UNKNOWN
    }

    private InternalConfiguration() {
    }

    /**
     * The configured value ("delete" or "disable", in any case); UNKNOWN for anything else.
     */
    public static HandleMissingData getHandleMissingDataValue(String value) {
        String normalised = StringsUtil.toLowerCaseAndTrim(value);
        if ("delete".equals(normalised)) {
            return HandleMissingData.DELETE;
        }
        if ("disable".equals(normalised)) {
            return HandleMissingData.DISABLE;
        }
        return HandleMissingData.UNKNOWN;
    }

    /**
     * Logs the exit code and ends the process with it (0 success, 1 finished with errors or
     * excluded data, 2 could not run).
     */
    public static void logCodeAndExit(Log log, int code) {
        log.info("User Import Tool exit code: " + code);
        System.exit(code);
    }
}
