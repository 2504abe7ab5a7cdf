/*
 * Writes pg_hba.conf in a managed server's data directory: local TCP connections (IPv4 and IPv6)
 * with the given method, and password (md5) connections from each additionally accepted address.
 * When configuration file updates are suppressed the file is left alone, and with checkConfig a
 * difference is logged.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PgHbaConf {
    private static final Log LOG = Log.makeLog();

    public static final String FILE_NAME = "pg_hba.conf";

    /** The authentication method of local connections. */
    public enum Method {
        md5,
        trust
    }

    private PgHbaConf() {
    }

    static List<String> content(PssDatabaseServerConfig config, Method method) {
        List<String> lines = new ArrayList<>();
        lines.add("# TYPE  DATABASE  USER  ADDRESS  METHOD");
        lines.add("host all all 127.0.0.1/32 " + method);
        lines.add("host all all ::1/128 " + method);
        if (config.additionalAcceptAddresses != null) {
            for (String address : config.additionalAcceptAddresses.split("[,\\s]+")) {
                if (address.isEmpty())
                    continue;
                String cidr = address.contains("/") || !address.matches("[0-9.:a-fA-F]+") ? address
                        : address + (address.contains(":") ? "/128" : "/32");
                lines.add("host all all " + cidr + " " + Method.md5);
            }
        }
        return lines;
    }

    public static void update(PssDatabaseServerConfig config, Method method, boolean checkConfig) throws IOException {
        File file = new File(config.dbDir, FILE_NAME);
        List<String> desired = content(config, method);
        List<String> actual = file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.of();
        if (config.suppressConfigFileUpdates) {
            if (checkConfig && !actual.equals(desired))
                LOG.warn("%s differs from the expected access rules; the file is not updated", file);
            return;
        }
        if (!actual.equals(desired))
            Files.write(file.toPath(), desired, StandardCharsets.UTF_8);
    }
}
