/*
 * Command-line tool that steps the local system clock to the central manager's time. It reads the
 * server address from database settings in site mode, POSTs a ClockSync to /api/time/sync and
 * reads back an offset in milliseconds. When the offset is 1.5 seconds or more either way it sets
 * the time with timedatectl, logs the time status, schedules a pss-manager restart ten seconds
 * later and queries the offset once more.
 */
package com.albenex.pss.platform.manager;

import com.albenex.pss.database.connection.DatabaseConnectionException;
import com.albenex.pss.manager.db.ManageWithDb;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.javaagent.ClockSync;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;

public class StepClockFromVdsServer extends ManageWithDb {
    private static final Log LOG = Log.makeLog();

    public StepClockFromVdsServer() throws SchemaUpgradeFailed, LoginException, SQLException, IOException, DatabaseConnectionException {
        super();
    }

    private URI getUri() throws Exception {
        try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
            Settings settings = ctxt.db.settings.get(getSettings(), null);

            if (!settings.getVdsConnectToServer()) {
                LOG.error("Cannot obtain time from central manager unless in site mode");
                return null;
            }

            String scheme = settings.getCvmUseSsl() ? "https" : "http";
            String host = settings.getCvmHost();
            int port = settings.cvmPort();

            return new URI(scheme, null, host, port, "/api/time/sync", null, null);
        }
    }

    private static long getOffset(URI uri) throws Exception {
        // The ClockSync adapter is used both to write the request and to read the response.
        Gson gson = new GsonBuilder().registerTypeAdapter(ClockSync.class, new ClockSync.Adapter()).create();

        HttpClient httpClient = HttpUtil.getHttpClient();
        // Each call shuts HttpUtil down in finally, and step calls this method twice.
        try {
            LOG.info("Fetching time from %s", uri);
            ContentResponse rsp = httpClient.newRequest(uri).timeout(10, TimeUnit.SECONDS).method(HttpMethod.POST).body(new StringRequestContent("application/json", gson.toJson(
                    new ClockSync()))).send();

            ClockSync sync = gson.fromJson(rsp.getContentAsString(), ClockSync.class);
            // step adds this value to the local time to get the server time, so it is server time
            // minus local time.
            long offsetMs = sync.getOffset();

            LOG.info("Clock offset %smS", offsetMs);
            return offsetMs;
        } finally {
            HttpUtil.shutdown();
        }
    }

    private static void step(URI uri) throws Exception {
        long offsetMs = getOffset(uri);

        // Offsets strictly inside ±1500 ms leave the clock alone: 1499 returns here, 1500 steps.
        if (offsetMs > -1500 && offsetMs < 1500) return;

        // Target time in whole epoch seconds, truncated by integer division; for example, local
        // 10,000,400 ms with offset 2,000 gives 12,000 and the argument "@12000".
        long abs = (System.currentTimeMillis() + offsetMs) / 1000;

        ProcessCommand cmd = ProcessCommand.withArgs(
                "sudo", "timedatectl", "set-time", "@" + abs).setDescription("set-time");
        LOG.info("%s", cmd.toCommand());
        ProcessUtils.execForeground(cmd);

        cmd = ProcessCommand.withArgs(
                "timedatectl", "status", "--no-pager").setDescription("time-status");
        LOG.info("%s", cmd.toCommand());
        ProcessUtils.execForeground(cmd);

        // systemd-run with --on-active=10 starts the restart ten seconds from now, so this command
        // returns without waiting for the restart.
        cmd = ProcessCommand.withArgs(
                "sudo", "systemd-run", "--on-active=10", "/bin/systemctl", "restart", "pss-manager").setDescription("restart-manager-in-10s");
        LOG.info("%s", cmd.toCommand());
        ProcessUtils.execForeground(cmd);

        // The result is discarded; the call only logs the offset remaining after the step.
        getOffset(uri);
    }

    public static void main(String[] args) {
        try {
            URI uri;
            // The database is released before any network access or clock change.
            try (StepClockFromVdsServer db = new StepClockFromVdsServer()) {
                uri = db.getUri();
            }

            if (uri == null) System.exit(1);
            step(uri);
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
