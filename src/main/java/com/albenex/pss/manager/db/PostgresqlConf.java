/*
 * Keeps the settings of postgresql.conf in a managed server's data directory in line with the
 * server configuration: listen_addresses and max_connections. Each setting replaces the line that
 * sets it (commented out or not), or is appended. When configuration file updates are suppressed
 * the file is left alone, and with checkConfig any difference is logged.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgresqlConf {
    private static final Log LOG = Log.makeLog();

    public static final String FILE_NAME = "postgresql.conf";

    private static final Pattern SETTING = Pattern.compile("^\\s*#?\\s*([a-z_]+)\\s*=\\s*('[^']*'|[^\\s#]*).*$");

    private PostgresqlConf() {
    }

    static Map<String, String> desiredSettings(PssDatabaseServerConfig config) {
        Map<String, String> settings = new LinkedHashMap<>();
        if (config.listenAddresses != null)
            settings.put("listen_addresses", "'" + config.listenAddresses.replace("'", "''") + "'");
        if (config.maxConnections > 0)
            settings.put("max_connections", Integer.toString(config.maxConnections));
        return settings;
    }

    public static void update(PssDatabaseServerConfig config, boolean checkConfig) throws IOException {
        File file = new File(config.dbDir, FILE_NAME);
        if (!file.isFile())
            return;
        Map<String, String> desired = desiredSettings(config);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        if (config.suppressConfigFileUpdates) {
            if (checkConfig) {
                Map<String, String> actual = new LinkedHashMap<>();
                for (String line : lines) {
                    Matcher m = SETTING.matcher(line);
                    if (m.matches() && !line.trim().startsWith("#"))
                        actual.put(m.group(1), m.group(2));
                }
                for (Map.Entry<String, String> e : desired.entrySet()) {
                    if (!e.getValue().equals(actual.get(e.getKey())))
                        LOG.warn("%s sets %s to %s, not %s; the file is not updated", file, e.getKey(), actual.get(e.getKey()), e.getValue());
                }
            }
            return;
        }
        List<String> out = new ArrayList<>();
        Map<String, String> remaining = new LinkedHashMap<>(desired);
        for (String line : lines) {
            Matcher m = SETTING.matcher(line);
            if (m.matches() && desired.containsKey(m.group(1))) {
                String key = m.group(1);
                if (remaining.remove(key) != null)
                    out.add(key + " = " + desired.get(key));
                // A second line for the same setting is dropped.
                continue;
            }
            out.add(line);
        }
        for (Map.Entry<String, String> e : remaining.entrySet())
            out.add(e.getKey() + " = " + e.getValue());
        if (!out.equals(lines))
            Files.write(file.toPath(), out, StandardCharsets.UTF_8);
    }
}
