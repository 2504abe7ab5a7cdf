package com.albenex.pss.user.importer.tool.util;

/**
 * Builds the messages the user import tool reports.
 */
public final class MessageUtil {

    private MessageUtil() {
    }

    /**
     * "User/group 'name' has errors: reason".
     */
    public static String userOrGroupHasErrors(String userOrGroupName, String reason) {
        return "User/group '" + userOrGroupName + "' has errors: " + reason;
    }
}
