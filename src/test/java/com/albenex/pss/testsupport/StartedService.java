package com.albenex.pss.testsupport;

import com.albenex.pss.service.ManageService;
import com.albenex.pss.service.PssService;
import com.albenex.pss.stubs.BoxStandIn;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The server as the README starts it (PssService, its own process, from install/bin) on a new database of the
 * local PostgreSQL, once for all tests of a JVM: the first administrator is made with manage-service -bootstrap and
 * logged in through the web API. Test runs on one machine take turns through a file lock (the ports are fixed).
 */
public final class StartedService {

    public static final String BASE = "http://127.0.0.1:9080";
    public static final String DATABASE = "pss_start_test";
    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "Adm1n-Pass-2026!";
    /** The built-in OIDC provider is on, with this issuer; it is reached as behind a TLS proxy on this machine. */
    public static final String OIDC_ISSUER = "https://127.0.0.1:9080/oidc";

    private static StartedService instance;

    public final Path home;
    /** Status of the first API request, before anyone logged in. */
    public final int statusBeforeLogin;
    public final String bootstrapOutput;
    public final String loginBody;
    private final Process service;
    private final HttpClient client;
    private final CookieManager cookies = new CookieManager();

    public static synchronized StartedService get() throws Exception {
        if (instance == null) {
            instance = new StartedService();
        }
        return instance;
    }

    private StartedService() throws Exception {
        FileLock lock = new RandomAccessFile("/tmp/pss-started-service.lock", "rw").getChannel().lock();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                lock.release();
            } catch (IOException ignored) {
            }
        }));
        File pidFile = new File("/tmp/pss-started-service.pid");
        endEarlierRun(pidFile);
        home = newHome("pss-home", DATABASE,
                "oidc.provider.enabled=true",
                "oidc.provider.issuer=" + OIDC_ISSUER,
                "oidc.provider.trustedTlsProxies=127.0.0.1",
                // the management high-level summary report counts the users of a role and reads an incident text field it is told
                "report.management.high.level.summary.role.name=Administrators",
                "report.management.high.level.summary.incident.field.name=notes");
        // the Box client reaches Box at its fixed HTTPS addresses: its stand-in's certificate is trusted
        Path trustStore = BoxStandIn.prepareTls(home);
        Files.writeString(home.resolve("pss_manager/.pss"), String.join("\n",
                "ssl.trustStore=" + trustStore, "ssl.trustStoreType=PKCS12", "ssl.trustStorePassword=stand-in", ""),
                StandardOpenOption.APPEND);

        List<String> serviceCommand = javaCommand(PssService.class.getName());
        serviceCommand.add(serviceCommand.indexOf("-cp"), "-Dlog.initial.dir=service-auto");
        service = new ProcessBuilder(serviceCommand)
                .directory(new File("install/bin"))
                .redirectErrorStream(true)
                .redirectOutput(new File(home.toFile(), "service.log"))
                .start();
        Files.writeString(pidFile.toPath(), Long.toString(service.pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            service.destroy();
            try {
                service.waitFor();
            } catch (InterruptedException ignored) {
            }
        }));
        client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(cookies).build();

        HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + "/api/system-events")).build();
        int status = 0;
        for (int i = 0; i < 180 && service.isAlive() && status == 0; i++) {
            try {
                status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            } catch (IOException notListeningYet) {
                Thread.sleep(1000);
            }
        }
        statusBeforeLogin = status;
        if (status == 0) {
            throw new IllegalStateException("the service did not answer, see " + log());
        }

        // manage-service -bootstrap: the agreement is accepted and the first administrator made
        Process bootstrap = new ProcessBuilder(javaCommand(ManageService.class.getName(), "-bootstrap", "-u", ADMIN, "-p", ADMIN_PASSWORD))
                .directory(new File("install/bin")).redirectErrorStream(true).start();
        bootstrapOutput = new String(bootstrap.getInputStream().readAllBytes());
        bootstrap.waitFor();

        // the web server restarts once the setup is done
        String body = null;
        for (int i = 0; i < 60 && body == null; i++) {
            try {
                body = send("POST", "/api/account/login",
                        "{\"userName\":\"" + ADMIN + "\",\"password\":\"" + ADMIN_PASSWORD + "\"}").body();
            } catch (IOException restarting) {
                Thread.sleep(1000);
            }
        }
        // a login that raced the restart is closed with the old sessions: log in again until the session serves
        for (int i = 0; i < 30 && body != null && send("GET", "/api/settings/time-zones", null).statusCode() == 401; i++) {
            Thread.sleep(1000);
            body = send("POST", "/api/account/login",
                    "{\"userName\":\"" + ADMIN + "\",\"password\":\"" + ADMIN_PASSWORD + "\"}").body();
        }
        loginBody = body;
    }

    /** Ends the server that an earlier test run left running (its pid in the file). */
    static void endEarlierRun(File pidFile) throws IOException, InterruptedException {
        if (pidFile.exists()) {
            ProcessHandle.of(Long.parseLong(Files.readString(pidFile.toPath()).trim())).ifPresent(ProcessHandle::destroyForcibly);
            Thread.sleep(2000);
        }
    }

    /**
     * A new database of the service's role (dropped first if it exists) and a new home folder whose configuration
     * folder ($HOME/&lt;its application name&gt;) names it, with the device key and the given further settings.
     */
    static Path newHome(String prefix, String database, String... settings) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("select 1 from pg_roles where rolname = 'pss'")) {
                if (!rs.next()) {
                    st.execute("create role pss login password 'pss-local'");
                }
            }
            st.execute("drop database if exists " + database);
            st.execute("create database " + database + " owner pss");
        }
        Path home = Files.createTempDirectory(prefix);
        File config = new File(home.toFile(), "pss_manager");
        config.mkdirs();
        Files.writeString(new File(config, "pgpass").toPath(), "127.0.0.1:5432:" + database + ":pss:pss-local\n");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        File key = new File(config, "id_rsa-demo");
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(key))) {
            writer.writeObject(generator.generateKeyPair().getPrivate());
        }
        List<String> lines = new ArrayList<>(List.of(
                "database.startServer=false",
                "database.connectionString=jdbc:postgresql://127.0.0.1:5432/" + database,
                "database.passFile=pgpass",
                "keys.device.demo=" + key.getAbsolutePath(),
                "ffmpeg.tool=/usr/bin/ffmpeg",
                "ffprobe.tool=/usr/bin/ffprobe"));
        lines.addAll(List.of(settings));
        lines.add("");
        Files.writeString(new File(config, ".pss").toPath(), String.join("\n", lines));
        return home;
    }

    /** The service's log file. */
    public Path log() {
        return home.resolve("service.log");
    }

    /** A request in the administrator's session (its CSRF token goes with every request). */
    public HttpResponse<String> send(String method, String path, String json) throws IOException, InterruptedException {
        return client.send(request(method, path, json).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A request built with {@link #request} (e.g. with a byte body), sent in the administrator's session. */
    public HttpResponse<String> send(HttpRequest.Builder builder) throws IOException, InterruptedException {
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<byte[]> sendForBytes(String method, String path, String json) throws IOException, InterruptedException {
        return client.send(request(method, path, json).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** A request without the session. */
    public HttpResponse<String> anonymous(String method, String path, String json) throws IOException, InterruptedException {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(request(method, path, json).build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpRequest.Builder request(String method, String path, String json) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(BASE + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            builder.header("Content-Type", "application/json");
        }
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals("csrfToken")) {
                builder.header("X-Pss-Csrf-Token", cookie.getValue());
            }
        }
        return builder;
    }

    /** Runs a main() of the build against the started service's configuration and database; returns its output. */
    public String runTool(String mainClass, String... arguments) throws IOException, InterruptedException {
        return runTool(home, mainClass, arguments);
    }

    /** Runs a main() of the build with the given home folder (a server's configuration and database); returns its output. */
    static String runTool(Path home, String mainClass, String... arguments) throws IOException, InterruptedException {
        Process tool = new ProcessBuilder(javaCommand(home, mainClass, arguments)).directory(new File("install/bin"))
                .redirectErrorStream(true).start();
        String output = new String(tool.getInputStream().readAllBytes());
        tool.waitFor();
        return output;
    }

    /** The service's database, as the service's own user. */
    public Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "pss", "pss-local");
    }

    /** The first column of the first row of the query on the service's database; null when there is none. */
    public Object query(String sql, Object... parameters) throws SQLException {
        return query(database(), sql, parameters);
    }

    /** The first column of the first row of the query on the connection, which it closes. */
    static Object query(Connection database, String sql, Object... parameters) throws SQLException {
        try (Connection c = database; PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                st.setObject(i + 1, parameters[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private List<String> javaCommand(String mainClass, String... arguments) {
        return javaCommand(home, mainClass, arguments);
    }

    /** The java command line of a main() of the build, run with the given home folder. */
    static List<String> javaCommand(Path home, String mainClass, String... arguments) {
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(arguments));
        return command;
    }
}
