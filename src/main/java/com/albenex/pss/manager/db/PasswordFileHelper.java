/*
 * Finds and reads the database password file. The file is named by the database.passFile setting
 * (a bare name is taken in the configuration folder); without it, the managed server's file in its
 * data directory is used.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PasswordFileHelper {

    /** The folder of the managed PostgreSQL data under the infrastructure folder. */
    private static final String POSTGRES_DIR = "db";

    private PasswordFileHelper() {
    }

    public static File getPgPassFile(InitSettings initSettings) throws FileNotFoundException {
        String name = StringUtil.trimToNull(initSettings.getDbPassFile());
        if (name == null)
            return new File(new File(initSettings.getInfrastructureDir(), POSTGRES_DIR), PssPostgresDatabaseServer.PASSWORD_FILE);
        File file = new File(name);
        return file.isAbsolute() ? file : new File(OsUtil.getAppConfigDir(), name);
    }

    /** The database password, or null if there is no password file. */
    public static String getPassword(InitSettings initSettings) throws IOException {
        return readPasswordFromFile(getPgPassFile(initSettings));
    }

    /** The password of the first entry of a PGPASSFILE-style file, or null if there is none. */
    public static String readPasswordFromFile(File file) throws IOException {
        if (file == null || !file.isFile())
            return null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            List<String> fields = splitFields(line);
            if (fields.size() >= 5)
                return fields.get(4);
        }
        return null;
    }

    private static List<String> splitFields(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                sb.append(line.charAt(++i));
            } else if (c == ':' && fields.size() < 4) {
                fields.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        fields.add(sb.toString());
        return fields;
    }
}
