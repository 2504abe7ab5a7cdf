package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;

import java.util.regex.Pattern;

/**
 * Exception helpers: the root cause, messages with secrets (such as passwords in connection
 * strings) masked, and recognising a full disk.
 */
public class ExceptionUtil {

    private static final Log LOG = Log.makeLog();

    /** "password=secret", "pwd: x" and the like: the value is masked. */
    private static final Pattern SECRET = Pattern.compile("(?i)\\b(password|passwd|pwd|secret|passphrase)(\\s*[=:]\\s*)([^\\s;,&]+)");

    /** The innermost cause of the throwable (itself if it has none). */
    public static Throwable rootCause(Throwable t) {
        Throwable root = t;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    /** The text with the values of password-like settings masked. */
    public static String sanitise(String text) {
        return text == null ? null : SECRET.matcher(text).replaceAll("$1$2****");
    }

    /** The throwable's message with secrets masked, or the default if it has no message. */
    public static String getSanitisedMessage(Throwable t, String defaultMessage) {
        String message = t == null ? null : t.getMessage();
        if (message == null) {
            return defaultMessage;
        }
        return sanitise(message);
    }

    /** Logs the throwable and its causes with their stacks, secrets in the messages masked. */
    public static void sanitiseAndPrintStackTrace(Throwable t) {
        StringBuilder sb = new StringBuilder();
        Throwable cur = t;
        boolean first = true;
        while (cur != null) {
            sb.append(first ? "" : "Caused by: ").append(cur.getClass().getName());
            String message = getSanitisedMessage(cur, null);
            if (message != null) {
                sb.append(": ").append(message);
            }
            sb.append('\n');
            for (StackTraceElement e : cur.getStackTrace()) {
                sb.append("\tat ").append(e).append('\n');
            }
            first = false;
            cur = cur.getCause() == cur ? null : cur.getCause();
        }
        LOG.error("%s", sb);
    }

    /** True if the throwable, or one of its causes, reports that the disk is full. */
    public static boolean isOutOfSpace(Throwable t) {
        Throwable cur = t;
        while (cur != null) {
            String message = cur.getMessage();
            if (message != null && (message.contains("No space left on device")
                    || message.contains("not enough space on the disk") || message.contains("Disk quota exceeded"))) {
                return true;
            }
            cur = cur.getCause() == cur ? null : cur.getCause();
        }
        return false;
    }
}
