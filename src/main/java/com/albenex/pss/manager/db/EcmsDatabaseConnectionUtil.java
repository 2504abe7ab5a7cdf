/*
 * Static helpers for database connection details: they pull the host and the database name from a
 * semicolon-separated key=value connection string, test whether a host resolves to loopback, and
 * parse a USB transfer config from JSON. Both string extractors share one private lookup. They
 * report empty or unparseable input as null or false.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class EcmsDatabaseConnectionUtil {

    private EcmsDatabaseConnectionUtil() {
    }

    public static boolean isLocalhost(final String host) {
        try {
            if (StringUtil.isEmpty(host)) {
                return false;
            }
            final String normalized = host.trim().toLowerCase();
            return InetAddress.getByName(normalized).isLoopbackAddress();
        } catch (final UnknownHostException e) {
            return false;
        }
    }

    public static String extractHostFromConnectionString(final String connectionString) {
        final String serverValue = extractValueFromConnectionString("server=", connectionString);
        if (!StringUtil.isEmpty(serverValue)) {
            final int colonIndex = serverValue.indexOf(':');
            // For example, "Server=db01:1433;Database=x" gives "db01", because the port after the
            // first colon is cut off; a colon at index 0 leaves the value whole.
            return colonIndex > 0 ? serverValue.substring(0, colonIndex) : serverValue;
        }
        return serverValue;
    }

    public static String extractDatabaseFromConnectionString(final String connectionString) {
        return extractValueFromConnectionString("database=", connectionString);
    }

    public static UsbTransferConfig parseConfig(final String jsonString) {
        if (StringUtil.isEmpty(jsonString)) {
            return null;
        }
        try {
            return JsonUserType.GSON.fromJson(jsonString, UsbTransferConfig.class);
        } catch (final Exception e) {
            return null;
        }
    }

    private static String extractValueFromConnectionString(final String key, final String connectionString) {
        if (connectionString == null || connectionString.isEmpty()) {
            return null;
        }
        // Keys are found in a lower-cased copy, so callers pass lower-case keys, but the value is
        // cut from the original string and keeps its case.
        final String lowerConnectionString = connectionString.toLowerCase();
        final int keyIndex = lowerConnectionString.indexOf(key);
        if (keyIndex == -1) {
            return null;
        }
        final int valueStart = keyIndex + key.length();
        int valueEnd = connectionString.indexOf(';', valueStart);
        if (valueEnd == -1) {
            valueEnd = connectionString.length();
        }
        // The value runs to the next ';' or to the end of the string; "server=;" gives an empty
        // span and so null, not "".
        if (valueEnd <= valueStart) {
            return null;
        }
        return connectionString.substring(valueStart, valueEnd);
    }
}
