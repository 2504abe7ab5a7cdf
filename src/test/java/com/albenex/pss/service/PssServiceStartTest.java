package com.albenex.pss.service;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.model.LogicImpl;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server's start as PssService makes it, against the local PostgreSQL: a new database gets its schema and
 * first rows, the logic initialises, and the web API answers (asking for a login).
 */
class PssServiceStartTest {

    @Test
    void startsOnANewDatabaseAndServesTheApi() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("select 1 from pg_roles where rolname = 'pss'")) {
                if (!rs.next()) {
                    st.execute("create role pss login password 'pss-local'");
                }
            }
            st.execute("drop database if exists pss_start_test");
            st.execute("create database pss_start_test owner pss");
        }
        Path home = Files.createTempDirectory("pss-home");
        File config = new File(home.toFile(), "pss_manager");
        config.mkdirs();
        Files.writeString(new File(config, "pgpass").toPath(), "127.0.0.1:5432:pss_start_test:pss:pss-local\n");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        File key = new File(config, "id_rsa-demo");
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(key))) {
            writer.writeObject(generator.generateKeyPair().getPrivate());
        }
        Files.writeString(new File(config, ".pss").toPath(), String.join("\n",
                "database.startServer=false",
                "database.connectionString=jdbc:postgresql://127.0.0.1:5432/pss_start_test",
                "database.passFile=pgpass",
                "keys.device.demo=" + key.getAbsolutePath(), ""));
        System.setProperty("user.home", home.toString());
        System.setProperty("user.dir", new File("install/bin").getAbsolutePath());

        LogicImpl logic = new LogicImpl(new Site(), new PssService(new Site()));
        try {
            assertTrue(logic.initialiseLogic(null, false, false));
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:9080/api/system-events")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(401, response.statusCode());
        } finally {
            logic.quit();
        }
    }
}
