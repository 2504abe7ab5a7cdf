/*
 * Fetches every user and group through the web API client and sorts them by key identifier. From
 * that one list it builds five sections: user details, group details, roles, relationships and
 * WiFi networks. It then writes them all to one file, or one file per section inside the target
 * folder. All sections are built before the mode is checked, so an unknown mode still fetches the
 * full list before a fatal error is recorded in the run state.
 */
package com.albenex.pss.user.importer.tool.export;

import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.WebApiClient;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.WifiNetwork;
import com.albenex.pss.user.importer.tool.writers.CSVWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Exports the server's users and groups, with their roles, relationships and WiFi networks, in the
 * sectioned CSV format the import reads back: either one file holding every section ("single") or
 * one file per section named after it ("multiple", written into the given folder).
 */
public class Exporter {
    private static final Log LOG = Log.makeLog();

    private static final String[] USER_HEADERS = {"Username", "Display name", "Enabled", "RFID", "Authentication ID"};
    private static final String[] ROLE_HEADERS = {"Username", "Rolename"};
    private static final String[] RELATIONSHIP_HEADERS = {"Username", "Member of", "Auto share", "Video share", "Incident share", "Supervises"};
    private static final String[] WIFI_HEADERS = {"Username", "SSID", "Key", "Hidden"};

    private final WebApiClient webApiClient;
    private final State userImportState;

    public Exporter(WebApiClient webApiClient, State userImportState) {
        this.webApiClient = webApiClient;
        this.userImportState = userImportState;
    }

    /**
     * exportOptions holds the mode ("single" or "multiple") and the target file or folder.
     */
    public void processUsersOrGroupsToExport(String[] exportOptions) {
        // exportOptions needs at least two elements. The mode is trimmed and lower-cased, so "
        // Single " matches "single", while the error message below quotes the raw value.
        String mode = exportOptions[0].trim().toLowerCase();
        String target = exportOptions[1].trim();

        // Sorting keeps the output order stable between runs; nullsFirst puts entries with a null
        // key identifier at the start instead of failing the comparison.
        List<UserOrGroup> usersOrGroups = webApiClient.getUserGroupList().stream()
                .sorted(Comparator.comparing(UserOrGroup::getKeyIdentifier, Comparator.nullsFirst(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        LOG.info("Exporting " + usersOrGroups.size() + " users and groups...");

        List<Section> sections = List.of(
                new Section("Users", USER_HEADERS, detailRows(usersOrGroups, UserOrGroup.PssUserType.USER)),
                new Section("Groups", USER_HEADERS, detailRows(usersOrGroups, UserOrGroup.PssUserType.GROUP)),
                new Section("Roles", ROLE_HEADERS, roleRows(usersOrGroups)),
                new Section("Relationships", RELATIONSHIP_HEADERS, relationshipRows(usersOrGroups)),
                new Section("User WiFi", WIFI_HEADERS, wifiRows(usersOrGroups)));

        switch (mode) {
            case "single":
                List<String[]> rows = new ArrayList<>();
                for (Section section : sections) {
                    // Each section opens with a one-cell marker row such as "[Users]", then its
                    // header row, then its data rows; a section with no rows still gets its marker
                    // and headers.
                    rows.add(new String[] {"[" + section.name + "]"});
                    rows.add(section.headers);
                    rows.addAll(section.rows);
                }
                // No separate headers are passed, because every section's header row is already
                // inside rows.
                CSVWriter.writeOutputFile(null, rows, target);
                break;
            case "multiple":
                for (Section section : sections) {
                    // The section name without spaces, lower-cased, becomes the file name: "User
                    // WiFi" gives "userwifi.csv" and "Users" gives "users.csv".
                    String fileName = section.name.replace(" ", "").toLowerCase() + ".csv";
                    CSVWriter.writeOutputFile(section.headers, section.rows, new File(target, fileName).getPath());
                }
                break;
            default:
                userImportState.addError("Unknown export mode '" + exportOptions[0] + "'; use 'single' or 'multiple'.", true);
        }
    }

    private static List<String[]> detailRows(List<UserOrGroup> usersOrGroups, UserOrGroup.PssUserType type) {
        List<String[]> rows = new ArrayList<>();
        for (UserOrGroup userOrGroup : usersOrGroups) {
            if (userOrGroup.getType() == type) {
                // Only an explicit false is written as "false"; a null enabled value gives
                // !FALSE.equals(null), which is true, so it is exported as "true".
                rows.add(new String[] {userOrGroup.getUserName(), userOrGroup.getDisplayName(),
                        String.valueOf(!Boolean.FALSE.equals(userOrGroup.getEnabled())), userOrGroup.getRfidId(),
                        userOrGroup.getAuthenticationId()});
            }
        }
        return rows;
    }

    /**
     * One row per entry that has roles: the name followed by each role name, sorted, so rows
     * differ in length; roles {Operator, Admin} give [name, "Admin", "Operator"]. Entries with
     * null or empty roles get no row.
     */
    private static List<String[]> roleRows(List<UserOrGroup> usersOrGroups) {
        List<String[]> rows = new ArrayList<>();
        for (UserOrGroup userOrGroup : usersOrGroups) {
            Set<Role> roles = userOrGroup.getRoles();
            if (roles == null || roles.isEmpty()) {
                continue;
            }
            List<String> row = new ArrayList<>();
            row.add(userOrGroup.getUserName());
            roles.stream().map(Role::getName).sorted().forEach(row::add);
            rows.add(row.toArray(new String[0]));
        }
        return rows;
    }

    private static List<String[]> relationshipRows(List<UserOrGroup> usersOrGroups) {
        List<String[]> rows = new ArrayList<>();
        for (UserOrGroup userOrGroup : usersOrGroups) {
            String[] row = {userOrGroup.getUserName(), names(userOrGroup.getGroups()), names(userOrGroup.getAutoShareWithUsers()),
                    names(userOrGroup.getCreateVideoSharesFor()), names(userOrGroup.getCreateIncidentSharesFor()),
                    names(userOrGroup.getSupervisedUsers())};
            // Cell 0 is the name, so the loop starts at 1; the row is kept only if at least one
            // relationship cell is non-empty, and names() turns null or empty collections into "".
            boolean any = false;
            for (int i = 1; i < row.length; i++) {
                any |= !row[i].isEmpty();
            }
            if (any) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<String[]> wifiRows(List<UserOrGroup> usersOrGroups) {
        List<String[]> rows = new ArrayList<>();
        for (UserOrGroup userOrGroup : usersOrGroups) {
            // An entry with a null network set adds no rows; otherwise each network adds one row:
            // name, SSID, key text and hidden flag.
            if (userOrGroup.getWifiNetworks() == null) {
                continue;
            }
            for (WifiNetwork network : userOrGroup.getWifiNetworks()) {
                rows.add(new String[] {userOrGroup.getUserName(), network.getSsid(), network.getKeyText(), String.valueOf(network.isHidden())});
            }
        }
        return rows;
    }

    /**
     * The names separated by ';', as the import reads them from one cell.
     */
    private static String names(Collection<UserOrGroupName> names) {
        // Names are sorted before joining, so {"b", "a"} gives "a;b"; a null collection gives "".
        return names == null ? "" : names.stream().map(UserOrGroupName::getName).sorted().collect(Collectors.joining(";"));
    }

    /**
     * The name serves both as the single-file marker and as the base of the per-section file name.
     */
    private static final class Section {
        final String name;
        final String[] headers;
        final List<String[]> rows;

        Section(String name, String[] headers, List<String[]> rows) {
            this.name = name;
            this.headers = headers;
            this.rows = rows;
        }
    }
}
