/*
 * A PostgreSQL password file (PGPASSFILE format) with one line that gives the password for any
 * host, port, database and user: "*:*:*:*:password", with ':' and '\' escaped.
 */
package com.albenex.pss.manager.db;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PgPassConf {
    private final String password;

    public PgPassConf(String password) {
        this.password = password;
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace(":", "\\:");
    }

    public void write(File file) throws IOException {
        Files.writeString(file.toPath(), "*:*:*:*:" + escape(password) + "\n", StandardCharsets.UTF_8);
    }
}
