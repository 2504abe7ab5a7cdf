/*
 * Holds the fixed error strings and formatted field-validation messages that are sent to clients.
 * It has only static members and cannot be instantiated.
 */
package com.albenex.pss.manager.util;

/**
 * Error codes and messages passed to clients as strings.
 */
@SuppressWarnings("WeakerAccess")
public final class ExceptionStringsUtil {
    /**
     * These codes are camelCase identifiers rather than readable sentences, unlike the messages
     * further down.
     */
    public static final String ERR_UNKNOWN_USER                    = "errorUnknownUser";
    public static final String ERR_UNKNOWN_GROUP                   = "errorUnknownGroup";
    public static final String ERR_UNKNOWN_USER_OR_GROUP           = "errorUnknownUserOrGroup";
    public static final String ERR_UNKNOWN_DEVICE                  = "errorUnknownDevice";
    public static final String ERR_USER_OR_GROUP_DELETED           = "errorUserOrGroupDeleted";
    public static final String ERR_DOCK_CONTROLLER_UNKNOWN         = "dockControllerErrorUnknown";

    /**
     * Unlike the codes above, these constants are complete readable messages.
     */
    public static final String ERR_NO_DATA = "No request data provided.";
    public static final String ERR_INVALID_UUID = "Invalid UUID";
    public static final String ERR_USER_NOT_FOUND = "Could not find user";
    public static final String ERR_API_KEY_NEEDED = "To search on behalf of a user, you should log in using an API Key";
    public static final String ERR_NO_ID_OR_NAME = "User has no id or name";
    public static final String ERR_HTTP_400 = "HTTP 400 Bad Request";

    public static String getErrFieldMustBeProvided(String param) {
        // For example, "name" gives "Field name must be provided."
        return "Field " + param + " must be provided.";
    }

    public static String getErrFieldMaxLength(String param, int length) {
        // For example, ("name", 50) gives "Field name maximum length is 50".
        return "Field " + param + " maximum length is " + length;
    }

    public static String getErrFieldRange(String param, int min, int max) {
        // For example, ("age", 1, 10) gives "Field age must be in range [1 - 10]".
        return "Field " + param + " must be in range [" + min + " - " + max + "]";
    }

    private ExceptionStringsUtil() {
        // to prevent instantiation
    }
}
