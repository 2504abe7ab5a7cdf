package com.albenex.pss.testsupport;

import java.io.File;
import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A server in production mode (productionMode=true in its settings: the factory station's server, which offers
 * /api/production/...), once for all tests of a JVM, beside the started service: its own process, home folder, database
 * (pss_production_test) and ports (web 9280, devices 9281, RMI 1299), started as {@link StartedSite} is. The factory's
 * mkpss2eeprom program is its stand-in, stubs/bin/mkpss2eeprom, linked into the configuration folder.
 */
public final class StartedProductionServer {

    public static final String BASE = "http://127.0.0.1:9280";
    public static final String DEVICE_BASE = "http://127.0.0.1:9281";
    public static final String DATABASE = "pss_production_test";
    private static final File PID = new File("/tmp/pss-started-production.pid");

    private static StartedProductionServer instance;

    public final Path home;
    private final StartedSite.Session admin = new StartedSite.Session(BASE);

    public static synchronized StartedProductionServer get() throws Exception {
        if (instance == null) {
            instance = new StartedProductionServer();
        }
        return instance;
    }

    private StartedProductionServer() throws Exception {
        // the started service holds the ports' lock, and its web port ends this server's first start
        StartedService.get();
        StartedService.endEarlierRun(PID);
        home = StartedService.newHome("pss-production-home", DATABASE, "device.listen.host=9281", "productionMode=true");
        Path config = home.resolve("pss_manager");
        Files.writeString(config.resolve("rmi-settings.txt"), "port=1299\n");
        Files.createSymbolicLink(config.resolve("mkpss2eeprom"), Path.of("stubs/bin/mkpss2eeprom").toAbsolutePath());

        StartedSite.start(home, PID).waitFor();
        if (!"9280".equals(query("update settings set web_server_config = replace(web_server_config, ':9080', ':9280') returning '9280'"))) {
            throw new IllegalStateException("the server's settings were not made, see " + home.resolve("service.log"));
        }
        StartedSite.startBootstrapped(home, PID, admin);
    }

    /** A request in the administrator's session. */
    public HttpResponse<String> send(String method, String path, String json) throws IOException, InterruptedException {
        return admin.send(method, path, json);
    }

    /** A request built with {@link #request} (e.g. with a byte body), sent in the administrator's session. */
    public HttpResponse<String> send(HttpRequest.Builder builder) throws IOException, InterruptedException {
        return admin.send(builder);
    }

    public HttpRequest.Builder request(String method, String path, String json) {
        return admin.request(method, path, json);
    }

    /** Runs a main() of the build against the server's configuration and database; returns its output. */
    public String runTool(String mainClass, String... arguments) throws IOException, InterruptedException {
        return StartedService.runTool(home, mainClass, arguments);
    }

    /** The server's database, as the service's own user. */
    public Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "pss", "pss-local");
    }

    /** The first column of the first row of the query on the server's database; null when there is none. */
    public Object query(String sql, Object... parameters) throws SQLException {
        return StartedService.query(database(), sql, parameters);
    }
}
