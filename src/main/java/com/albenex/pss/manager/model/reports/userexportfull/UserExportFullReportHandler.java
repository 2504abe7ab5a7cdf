/*
 * Writes every user and group into one CSV made of tagged sections, each a tag row, a header row
 * and data rows: users, groups, roles, relationships and, when the config asks, Wifi networks.
 * doWriteReport times the run and marks the job ready with CSV only. doReport opens a read-only
 * user-and-group repository and the CSV writer, reads the job's JSON config, and runs
 * userExportFull inside the repository's execute callback. userExportFull loads all users and
 * groups once, and every section method reads from that list. Each section keeps its own row
 * counter, and sessionProgressChanged flushes and reports progress every 1000 counts.
 */
package com.albenex.pss.manager.model.reports.userexportfull;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SignalThreshold;
import com.albenex.pss.manager.model.StaticIpAddressConfig;
import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserAndGroupRepository;
import com.albenex.pss.manager.util.JsonSerializer;
import com.albenex.pss.manager.webserver.api.dto.UserExportFullReportConfigAdto;
import com.albenex.pss.util.Log;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Full version of the report handler for bulk user exports.
 * <p>
 * Writes users, groups, roles, relationships and optionally Wifi networks as tagged
 * sections of a single CSV.
 * </p>
 */
@Component
public class UserExportFullReportHandler extends ReportHandler {
    private static final Log LOG = Log.makeLog();

    private final JsonSerializer jsonSerializer;

    public UserExportFullReportHandler(
            EntityRepositoryFactory entityRepositoryFactory,
            AuditRepositoryFactory auditRepositoryFactory,
            @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
            JsonSerializer jsonSerializer) {
        super(ReportType.USER_EXPORT_FULL, entityRepositoryFactory, auditRepositoryFactory,
                uiBundle);
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session)
            throws IOException {
        session.progressChanged(null, "Initialising...");
        session.progressChanged(null, "Writing out report...");
        long start = System.currentTimeMillis();
        doReport(job, reportDir, session);
        // Whole seconds by integer division, so a 2500 ms run logs 2.
        LOG.info("Users report completed in %ss", (System.currentTimeMillis() - start) / 1000L);
        job.setAvailableFormats(ReportJob.ReportFormat.CSV); // Only CSV
        job.reportReady();
        return job;
    }

    private void doReport(ReportJob job, ReportFileStore reportDir, ReportSession session)
        throws IOException {

        // The repository and the writer stay open for the whole execute call and are closed on
        // exit, including when checkCancelled or the export throws.
        try (
                PssUserAndGroupRepository repo = entityRepositoryFactory.createReadOnly(
                        PssUserAndGroupRepository.class);
                CSVWriter writer = createCsvWriter(reportDir, job);
        ) {
            checkCancelled();

            UserExportFullReportConfigAdto config = jsonSerializer.deserialize(job.getConfig(),
                    UserExportFullReportConfigAdto.class);
            checkCancelled();
            // Passing true here joins each entry's roles into one cell; the public method also
            // accepts false, which gives one role per column.
            repo.execute(
                    context -> userExportFull(context, writer, session, config.showWifiNetworks, true)
            );
        }
    }
    /**
     * The method which executes the core behaviour of this report.
     *
     * @param context - This holds a reference to the DB and a Hibernate Session
     * @param writer - The CSV writer the export is written to
     * @param session - This receives progress updates; may be null.
     * @param showWifi - This is the boolean flag indicating whether Wifi network details
     *                   need to be included in the export.
     * @param fromReport - If true, each user's roles are joined into one comma-separated column;
     *                     otherwise each role gets its own column.
     */
    public void userExportFull(PssHibernateThreadContext context, CSVWriter writer, ReportSession session, boolean showWifi, boolean fromReport) {
        // Read in all users and groups
        List<PssUserOrGroup> usersAndGroups = context.db.pssUsersAndGroups.getPssUsersOrGroups(null, false, false, true, PssUserOrGroup.SortBy.USERNAME, true);
        // One fetch sorted by username feeds every section. Users and groups are split by type
        // here, while the roles, relationships and wifi sections walk the combined list, so groups
        // appear in those sections as well.
        List<PssUserOrGroup> users = usersAndGroups.stream().filter(ug -> ug.getType() == PssUserOrGroup.PssUserType.USER).toList();
        List<PssUserOrGroup> groups = usersAndGroups.stream().filter(ug -> ug.getType() == PssUserOrGroup.PssUserType.GROUP).toList();

        // USER and GROUP sections
        userSection(users, writer, session);
        // Section order is fixed: USER, GROUP, ROLES, RELATIONSHIPS, then WIFIS only when showWifi
        // is true. Each tag row is written immediately before its section's header row.
        groupSection(groups, writer, session);

        // ROLES section
        rolesSection(usersAndGroups, writer, session, fromReport);

        // RELATIONSHIPS section
        relationshipsSection(usersAndGroups, writer, session);

        // WIFIS section
        if (showWifi) {
            wifisSection(usersAndGroups, writer, session);
        }

        // At the end we flush the writer
        try {
            // The final flush writes out the rows left after each section's last 1000-row flush.
            // The IOException is wrapped in an unchecked Error because the method declares no
            // checked exceptions, which lets it run inside the execute lambda.
            writer.flush();
        } catch (IOException iox) {
            throw new Error("Error flushing CSV writer", iox);
        }
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
        // Fixed estimate, whatever the number of users or the Wifi option.
        return 1000L;
    }

    private void userSection(List<PssUserOrGroup> users, CSVWriter writer, ReportSession session) {
        // Tag the users section
        writer.writeNext(new String[]{"[USER]"});

        // Tag the column headers
        writeColumnHeaders(writer);

        // Intialize the processed row counter
        MutableInt processed = new MutableInt();

        // Write out all user details
        for (PssUserOrGroup row : users) {
            // The counter starts at zero in each section, so the first flush here comes after the
            // 1000th user. In the row below, Enabled is always "true" or "false". Each
            // notification cell holds "true" only when set and null otherwise, which opencsv
            // writes as an empty cell rather than "false".
            processed.increment();

            // write the CSV
            writer.writeNext(new String[]{row.getUsername(), row.getDisplayName(),
                "" + row.isEnabled(), row.getEmail(),
                row.isEmailNotification() ? "" + row.isEmailNotification() : null,
                row.getMobile(),
                row.isMobileNotification() ? "" + row.isMobileNotification() : null,
                row.getRfidId(), row.getAuthenticationId(), row.getUserProperty()});

            sessionProgressChanged(writer, session, processed);
        }
    }

    private void writeColumnHeaders(CSVWriter writer) {
        // These ten headers must stay in the same order as the ten values userSection writes for
        // each user.
        writer.writeNext(new String[]{"Username", "Display Name", "Enabled", "Email", "Email Notifications",
                "Mobile", "Mobile Notifications", "Touch Assign ID", "Authentication ID", "User " +
                "Property"});
    }

    private void groupSection(List<PssUserOrGroup> groups, CSVWriter writer, ReportSession session) {
        // Tag the groups section
        writer.writeNext(new String[]{"[GROUP]"});

        // Tag the column headers
        writer.writeNext(new String[]{"Group Name", "Display Name"});

        // Intialize the processed row counter
        MutableInt processed = new MutableInt();

        // Write out all group details
        for (PssUserOrGroup row : groups) {
            // Groups reuse the username field as their name, under the Group Name header.
            processed.increment();

            // write the CSV
            writer.writeNext(new String[]{row.getUsername(), row.getDisplayName()});

            sessionProgressChanged(writer, session, processed);
        }
    }

    private void rolesSection(List<PssUserOrGroup> usersAndGroups, CSVWriter writer, ReportSession session, boolean fromReport) {
        // Tag the roles section
        writer.writeNext(new String[]{"[ROLES]"});

        // Tag the column headers
        writer.writeNext(new String[]{"UserOrGroup", "Role Name"});

        // Prep the processed row counter
        MutableInt processed = new MutableInt();

        // Write out all user roles
        for (PssUserOrGroup row : usersAndGroups) {
            // One row is written per user or group, including entries with no roles.
            processed.increment();

            // write the CSV
            List<String> values = new ArrayList<>();
            values.add(row.getUsername());
            // With fromReport true, roles admin and viewer give the cells name and "admin,viewer";
            // with false they give name, admin, viewer. An entry without roles gets an empty
            // second cell in the first layout and only its name in the second.
            if (fromReport) {
                values.add(row.getRoles().stream().map(PssRole::getName).collect(Collectors.joining(",")));
            } else {
                for (PssRole role : row.getRoles()) {
                    values.add(role.getName());
                }
            }
            writer.writeNext(values.toArray(values.toArray(new String[0])));

            sessionProgressChanged(writer, session, processed);
        }
    }

    private void relationshipsSection(List<PssUserOrGroup> usersAndGroups, CSVWriter writer, ReportSession session) {
        // Tag the relationships section
        writer.writeNext(new String[]{"[RELATIONSHIPS]"});

        // Tag the column headers
        writer.writeNext(new String[]{"UserOrGroup1", "Relationship", "UserOrGroup2"});

        // Intialize the processed row counter
        MutableInt processed = new MutableInt();

        // Write out all relationships
        for (PssUserOrGroup row : usersAndGroups) {
            // processed counts source users and groups, not relationship rows written, so an entry
            // with many links advances progress by one.
            processed.increment();

            // memberof
            for (PssUserOrGroup userOrGroupName : row.getUserGroups()) {
                // Each link is written as its own three-cell row of source name, relationship
                // keyword and target name. An entry that belongs to two groups gives two memberof
                // rows, and an entry with no links writes nothing.
                writer.writeNext(new String[]{row.getUsername(),
                        "memberof", userOrGroupName.getUsername()});
            }

            // autoshare
            for (PssUserOrGroup userOrGroupName : row.getAutoShareWithUsers()) {
                writer.writeNext(new String[]{row.getUsername(),
                        "autoshare",
                            userOrGroupName.getUsername()});
            }

            // Videoshare
            for (PssUserOrGroup userOrGroupName : row.getCreateVideoSharesFor()) {
                writer.writeNext(new String[]{row.getUsername(),
                        "videoshare",
                            userOrGroupName.getUsername()});
            }

            // Incidentshare
            for (PssUserOrGroup userOrGroupName : row.getCreateIncidentSharesFor()) {
                writer.writeNext(new String[]{row.getUsername(),
                        "incidentshare",
                            userOrGroupName.getUsername()});
            }

            // supervises
            for (PssUserOrGroup userOrGroupName : row.getSupervisedUsers()) {
                writer.writeNext(new String[]{row.getUsername(),
                        "supervises", userOrGroupName.getUsername()});
            }

            sessionProgressChanged(writer, session, processed);
        }
    }

    private void wifisSection(List<PssUserOrGroup> usersAndGroups, CSVWriter writer, ReportSession session) {
        // Tag the Wifis section
        writer.writeNext(new String[]{"[WIFIS]"});

        // Write out column headers
        writer.writeNext(new String[]{"UserOrGroup", "Ssid", "Security Type", "Identity",
                "PasswordOrKey", "24Hz Only", "5Hz Only", "Use Static IP", "Ip",
                "Network Mask", "Gateway", "Dns Server 1", "Dns Server 2", "Signal Threshold",
            "Signal Percent", "Signal Threshold Time", "Hidden Network"});

        // Prep the processed row counter
        MutableInt processed = new MutableInt();

        // The wifi rows are written by markSessionProgressChanged, which shares the counter
        // created here.
        markSessionProgressChanged(usersAndGroups, writer, session, processed);
    }

    private void markSessionProgressChanged(List<PssUserOrGroup> usersAndGroups, CSVWriter writer, ReportSession session, MutableInt processed) {
        // Write out wifi details
        for (PssUserOrGroup row : usersAndGroups) {
            // As with relationships, the counter advances once per user or group, even when it has
            // no Wifi networks and writes no rows.
            processed.increment();

            List<WifiNetworkWithStaticIp> wifiNetworks = row.getWifiNetworks();
            for (WifiNetworkWithStaticIp wifi : wifiNetworks) {
                // Get the wifi objects
                WifiNetwork wifiNetwork = wifi.getWifiNetwork();
                StaticIpAddressConfig staticIP = wifi.getStaticIpAddressConfig();

                // Check if any static IP is configured
                boolean isStaticIPPresent = staticIP != null;

                // Check if any signal threshold is configured
                SignalThreshold signalThreshold = wifiNetwork.getSignalThreshold();
                // A missing static IP config or signal threshold is passed on as a false flag, so
                // writeWiFiDetails leaves the dependent cells null instead of dereferencing them.
                boolean isSignalThresholdPresent = signalThreshold != null;

                writeWiFiDetails(writer, isStaticIPPresent, staticIP, isSignalThresholdPresent, signalThreshold, wifiNetwork, row);
            }

            sessionProgressChanged(writer, session, processed);
        }
    }

    private void writeWiFiDetails(CSVWriter writer, boolean isStaticIPPresent, StaticIpAddressConfig staticIP, boolean isSignalThresholdPresent, SignalThreshold signalThreshold, WifiNetwork wifiNetwork, PssUserOrGroup row) {
        // Writes one row of seventeen cells matching the WIFIS header, with the Ssid cell taken
        // from the network's toString(). The Security Type cell is null for a network stored without
        // one. The five address cells use getHostAddress and are null when no static IP is set. The
        // two threshold cells are null when no threshold is set, while the Use Static IP and Signal
        // Threshold cells always state true or false.
        writer.writeNext(new String[]{row.getUsername(),
                wifiNetwork.toString(),
                (wifiNetwork.getSecurity() != null) ? wifiNetwork.getSecurity().toString() : null,
                wifiNetwork.getAuthIdentity(),
                wifiNetwork.getKeyText(),
                "" + wifiNetwork.getIgnore5xxxMhz(),
                "" + wifiNetwork.getIgnore24xxMhz(),
                "" + isStaticIPPresent,
                (isStaticIPPresent) ? staticIP.getIp().getHostAddress() : null,
                (isStaticIPPresent) ? staticIP.getMask().getHostAddress() : null,
                (isStaticIPPresent) ? staticIP.getGateway().getHostAddress() : null,
                (isStaticIPPresent) ? staticIP.getDnsServer1().getHostAddress() : null,
                (isStaticIPPresent) ? staticIP.getDnsServer2().getHostAddress() : null,
                "" + isSignalThresholdPresent,
                (isSignalThresholdPresent) ? "" + signalThreshold.getSignal_percent() : null,
                (isSignalThresholdPresent) ? "" + signalThreshold.getTime_s() : null,
                "" + wifiNetwork.isHidden()});
    }

    private void sessionProgressChanged(CSVWriter writer, ReportSession session, MutableInt processed) {
        // Acts only when the counter is a multiple of 1000, for example at 1000 and 2000 in a
        // 2500-row section; the last 500 rows are flushed by the final flush in userExportFull. A
        // zero counter would also match, but every caller increments first.
        if (processed.intValue() % 1000 == 0) {
            try {
                writer.flush();
            } catch (IOException iox) {
                // Wrapped in an unchecked Error because the section methods declare no checked
                // exceptions.
                throw new Error("Error flushing CSV writer", iox);
            }

            // Log our progress
            if (session != null) {
                // A null session, which userExportFull allows, skips progress reporting, but the
                // flush above still happens.
                session.progressChanged(null, "Processed " + processed + " rows...");
            }
        }
    }
}
