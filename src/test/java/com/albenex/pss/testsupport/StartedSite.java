package com.albenex.pss.testsupport;

import com.albenex.pss.service.ManageService;
import com.albenex.pss.service.PssService;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A second server, run as a site of the started service (its central manager), once for all tests of a JVM: its own
 * process, home folder, database (pss_site_test) and ports (web 9180, devices 9181, RMI 1199). On its first start
 * the web port it is given by default is the central's, so that start ends; its settings are then given its web
 * address and its connection to the central (a site account made there), and it is started again and bootstrapped.
 */
public final class StartedSite {

    public static final String BASE = "http://127.0.0.1:9180";
    public static final String DATABASE = "pss_site_test";
    public static final String IDENTIFIER = "site-under-test";
    public static final String PASSWORD = "Site-Acc0unt-Pass";
    private static final File PID = new File("/tmp/pss-started-site.pid");

    private static StartedSite instance;

    public final Path home;
    /** The site's account at the central manager. */
    public final long accountId;
    private final Session admin = new Session();

    public static synchronized StartedSite get() throws Exception {
        if (instance == null) {
            instance = new StartedSite();
        }
        return instance;
    }

    private StartedSite() throws Exception {
        StartedService central = StartedService.get();
        HttpResponse<String> account = central.send("POST", "/api/sites", "{\"identifier\":\"" + IDENTIFIER + "\",\"name\":\""
                + IDENTIFIER + "\",\"password\":\"" + PASSWORD + "\",\"state\":\"ENABLED\",\"autoFetchFootageMode\":\"NONE\"}");
        if (account.statusCode() != 200) {
            throw new IllegalStateException("site account not made: " + account.body());
        }
        accountId = JsonParser.parseString(account.body()).getAsJsonObject().get("id").getAsLong();

        StartedService.endEarlierRun(PID);
        home = StartedService.newHome("pss-site-home", DATABASE, "device.listen.host=9181");
        File config = new File(home.toFile(), "pss_manager");
        Files.writeString(new File(config, "rmi-settings.txt").toPath(), "port=1199\n");
        // a managed platform (as after a firmware image was staged): the site's login reports its platform info
        Files.createDirectories(config.toPath().resolve("platform/keys"));

        // the first start makes the database and its settings, then ends: the web port it is given is the central's
        start(home, PID).waitFor();
        try (Connection c = database();
             PreparedStatement st = c.prepareStatement("update settings set web_server_config = replace(web_server_config, ':9080', ':9180'),"
                     + " vds_connect_to_server = true, vds_server_rmi_host = '127.0.0.1', vds_server_rmi_port = 9080,"
                     + " vds_server_rmi_use_ssl = false, vds_site_identifier = ?, vds_site_password = ?")) {
            st.setString(1, IDENTIFIER);
            st.setString(2, PASSWORD);
            if (st.executeUpdate() != 1) {
                throw new IllegalStateException("the site's settings were not made, see " + home.resolve("service.log"));
            }
        }
        startBootstrapped(home, PID, admin);
    }

    /**
     * The second start of a second server, once its settings name its own web port: waits until it is up, makes the
     * first administrator with manage-service -bootstrap and logs the session in as that administrator.
     */
    static void startBootstrapped(Path home, File pidFile, Session admin) throws Exception {
        Process service = start(home, pidFile);
        // (the first start logged the same line before it ended)
        waitFor(() -> log(home).split("manager logic initialisation complete", -1).length > 2 || !service.isAlive(), 180);
        Process bootstrap = new ProcessBuilder(StartedService.javaCommand(home, ManageService.class.getName(), "-bootstrap", "-u",
                StartedService.ADMIN, "-p", StartedService.ADMIN_PASSWORD)).directory(new File("install/bin")).redirectErrorStream(true).start();
        bootstrap.getInputStream().readAllBytes();
        bootstrap.waitFor();
        waitFor(() -> admin.login(StartedService.ADMIN, StartedService.ADMIN_PASSWORD) || !service.isAlive(), 180);
        if (!service.isAlive()) {
            throw new IllegalStateException("the server did not start, see " + home.resolve("service.log"));
        }
    }

    /** Starts the server of the home (its output appended to service.log there); its pid is written to the file. */
    static Process start(Path home, File pidFile) throws IOException {
        List<String> command = StartedService.javaCommand(home, PssService.class.getName());
        command.add(command.indexOf("-cp"), "-Dlog.initial.dir=service-auto");
        Process service = new ProcessBuilder(command).directory(new File("install/bin")).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("service.log").toFile())).start();
        Files.writeString(pidFile.toPath(), Long.toString(service.pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            service.destroy();
            try {
                service.waitFor();
            } catch (InterruptedException ignored) {
            }
        }));
        return service;
    }

    /** Waits up to the given seconds for the condition. */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 2; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(500);
        }
        return condition.getAsBoolean();
    }

    /** The site's log so far. */
    public String log() {
        return log(home);
    }

    /** The log so far of the server of the home. */
    static String log(Path home) {
        try {
            return Files.readString(home.resolve("service.log"));
        } catch (IOException e) {
            return "";
        }
    }

    /** The last lines of the site's log that contain the text. */
    public String logLines(String text) {
        List<String> lines = log().lines().filter(l -> l.contains(text)).toList();
        return String.join("\n", lines.subList(Math.max(0, lines.size() - 20), lines.size()));
    }

    /** A request in the site administrator's session. */
    public HttpResponse<String> send(String method, String path, String json) throws IOException, InterruptedException {
        return admin.send(method, path, json);
    }

    /** A request built with {@link Session#request} (e.g. with a byte body), sent in the site administrator's session. */
    public HttpResponse<String> send(HttpRequest.Builder builder) throws IOException, InterruptedException {
        return admin.send(builder);
    }

    public HttpRequest.Builder request(String method, String path, String json) {
        return admin.request(method, path, json);
    }

    /** A request without a session. */
    public HttpResponse<String> anonymous(String method, String path, String json) throws IOException, InterruptedException {
        return new Session().send(method, path, json);
    }

    /** A new web session of the user at the site, logged in. */
    public Session session(String user, String password) {
        Session session = new Session();
        if (!session.login(user, password)) {
            throw new IllegalStateException(user + " cannot log in at the site");
        }
        return session;
    }

    /** A web session at the site (its cookies, the CSRF token sent with each request); at another server, with its base. */
    public static final class Session {
        private final String base;
        private final CookieManager cookies = new CookieManager();
        private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(cookies).build();

        /** True when the user logged in (the login answers 200 either way; the session then serves). */
        public boolean login(String user, String password) {
            try {
                return send("POST", "/api/account/login", "{\"userName\":\"" + user + "\",\"password\":\"" + password + "\"}")
                        .statusCode() == 200 && send("GET", "/api/state/current", null).statusCode() == 200;
            } catch (IOException notYet) {
                return false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        public HttpResponse<String> send(String method, String path, String json) throws IOException, InterruptedException {
            return client.send(request(method, path, json).build(), HttpResponse.BodyHandlers.ofString());
        }

        public HttpResponse<String> send(HttpRequest.Builder builder) throws IOException, InterruptedException {
            return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        }

        public Session() {
            this(BASE);
        }

        public Session(String base) {
            this.base = base;
        }

        public HttpRequest.Builder request(String method, String path, String json) {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path))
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
    }

    /** Runs a main() of the build against the site's configuration and database; returns its output. */
    public String runTool(String mainClass, String... arguments) throws IOException, InterruptedException {
        return StartedService.runTool(home, mainClass, arguments);
    }

    /** The site's database, as the service's own user. */
    public Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "pss", "pss-local");
    }

    /** The first column of the first row of the query on the site's database; null when there is none. */
    public Object query(String sql, Object... parameters) throws SQLException {
        return StartedService.query(database(), sql, parameters);
    }
}
