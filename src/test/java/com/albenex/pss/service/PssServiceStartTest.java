package com.albenex.pss.service;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server's start (PssService, as its own process, from the installed layout) against the local PostgreSQL:
 * a new database gets its schema and first rows, the logic initialises, the web API answers (asking for a
 * login), manage-service makes the first administrator, the administrator logs in, and ManageApiKeys makes an
 * API key.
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
        // the service's configuration folder: $HOME/<its application name>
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

        Process service = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), PssService.class.getName())
                .directory(new File("install/bin"))
                .redirectErrorStream(true)
                .redirectOutput(new File(home.toFile(), "service.log"))
                .start();
        try {
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:9080/api/system-events")).build();
            int status = 0;
            for (int i = 0; i < 180 && service.isAlive() && status == 0; i++) {
                try {
                    status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                } catch (IOException notListeningYet) {
                    Thread.sleep(1000);
                }
            }
            assertEquals(401, status, "see " + home + "/service.log");

            // manage-service -bootstrap: the agreement is accepted and the first administrator made
            Process bootstrap = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), ManageService.class.getName(),
                    "-bootstrap", "-u", "admin", "-p", "Adm1n-Pass-2026!")
                    .directory(new File("install/bin"))
                    .redirectErrorStream(true)
                    .start();
            String output = new String(bootstrap.getInputStream().readAllBytes());
            assertEquals(0, bootstrap.waitFor(), output);
            assertTrue(output.contains("administrator admin created"), output);

            // the administrator logs in through the web API (the web server restarts once the setup is done)
            HttpRequest loginRequest = HttpRequest.newBuilder(URI.create("http://127.0.0.1:9080/api/account/login"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"userName\":\"admin\",\"password\":\"Adm1n-Pass-2026!\"}"))
                    .build();
            HttpResponse<String> login = null;
            for (int i = 0; i < 60 && login == null; i++) {
                try {
                    login = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                            .send(loginRequest, HttpResponse.BodyHandlers.ofString());
                } catch (IOException restarting) {
                    Thread.sleep(1000);
                }
            }
            assertTrue(login != null && login.body().contains("\"success\":true"), login == null ? "no answer" : login.body());

            // the ManageApiKeys tool makes an API key in the same database and lists it
            String added = runTool(home, "com.albenex.pss.manager.db.ManageApiKeys", "add", "monitor1", "api_monitoring");
            assertTrue(added.contains("Secret: "), added);
            String listed = runTool(home, "com.albenex.pss.manager.db.ManageApiKeys", "list");
            assertTrue(listed.contains("API_MONITORING") && listed.contains("monitor1"), listed);
        } finally {
            service.destroy();
            service.waitFor();
        }
    }

    private static String runTool(Path home, String mainClass, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(arguments));
        Process tool = new ProcessBuilder(command).directory(new File("install/bin")).redirectErrorStream(true).start();
        String output = new String(tool.getInputStream().readAllBytes());
        tool.waitFor();
        return output;
    }
}
