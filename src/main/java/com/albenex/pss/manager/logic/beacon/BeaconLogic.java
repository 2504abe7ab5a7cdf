/*
 * Spring service that imports, exports, validates and deletes beacon groups; each group stores its
 * beacons as one JSON string. A CSV import validates rows, buckets valid ones by trimmed group
 * name in first-seen order, and builds one BeaconGroup entity per bucket. A real import then saves
 * or overwrites each group by name and writes one audit entry, all in a single commit. Deleting a
 * group first removes its id from every V200 device profile that references it, found through
 * validateBeaconGroup, then deletes the group in the same transaction. Reads use read-only
 * contexts.
 */
package com.albenex.pss.manager.logic.beacon;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.beacon.csvexport.BeaconCsvExporter;
import com.albenex.pss.manager.logic.beacon.csvimport.BeaconCsvParser;
import com.albenex.pss.manager.logic.beacon.csvimport.BeaconCsvRow;
import com.albenex.pss.manager.logic.beacon.csvimport.BeaconCsvRowValidator;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.beacon.BeaconGroup;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.V200DeviceProfileConfiguration;
import com.albenex.pss.manager.repositories.PssDatabaseContextProvider;
import com.albenex.pss.manager.webserver.api.dto.BeaconDeviceProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.BeaconDeviceProfileValidationResultAdto;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class BeaconLogic {

    private static final Gson GSON = new GsonBuilder().create();
    private static final Log LOG = Log.makeLog();

    private final PssDatabaseContextProvider databaseContextProvider;
    private final BeaconCsvParser csvParser;
    private final AuditLogger auditLogger;
    private final Supplier<AuditSession> auditSessionSupplier;
    private final AuditLogic auditLogic;
    /**
     * Built here rather than injected, and reused for every row of every import.
     */
    private final BeaconCsvRowValidator rowValidator = new BeaconCsvRowValidator();


    public BeaconLogic(PssDatabaseContextProvider databaseContextProvider, AuditLogger auditLogger,
            Supplier<AuditSession> auditSessionSupplier, AuditLogic auditLogic) {
        this.databaseContextProvider = databaseContextProvider;
        this.auditLogger = auditLogger;
        this.auditSessionSupplier = auditSessionSupplier;
        this.auditLogic = auditLogic;
        this.csvParser = new BeaconCsvParser();
    }

    public List<BeaconGroup> getAllBeaconGroups() {
        try (PssHibernateThreadContext ctxt = databaseContextProvider.getReadOnlyContext()) {
            return ctxt.db.beaconGroups.findAll();
        }
    }

    /**
     * dryRun builds the same result without writing to the database and tolerates invalid rows,
     * which it returns in the result.
     */
    public ImportResult importFromCsv(String csvContent, boolean dryRun) {
        List<BeaconCsvRow> rows             = csvParser.parse(csvContent);
        List<ImportResult.InvalidRow> invalidRows = new ArrayList<>();
        Map<String, GroupAccumulator> accumulators = new LinkedHashMap<>();

        for (var i = 0; i < rows.size(); i++) {
            BeaconCsvRow row = rows.get(i);
            // i counts data rows from 0, so rows.get(3) is reported as row 5.
            int rowNumber    = i + 2; // CSV file line index (row 1 is the header)
            List<String> rowErrors = rowValidator.validate(row);
            if (rowErrors.isEmpty()) {
                // The trimmed name is the key, so "A" and " A " merge into one group, whose name
                // is the trimmed form.
                accumulators
                        .computeIfAbsent(row.getGroupName().trim(), GroupAccumulator::new)
                        .add(row);
            } else {
                invalidRows.add(new ImportResult.InvalidRow(rowNumber, row, rowErrors));
            }
        }

        // A real import is rejected if any row is invalid; a dry run reports the invalid rows instead
        if (!dryRun && !invalidRows.isEmpty()) {
            throw new BeaconGroupException("CSV import contains invalid rows");
        }

        // An exact string match against stored names decides created versus overwritten. This
        // split only feeds the counts and the audit entry; saveBeaconGroups looks each name up
        // again.
        Set<String>              existingGroupNames   = fetchExistingGroupNames();
        List<GroupAccumulator> createdGroups      = new ArrayList<>();
        List<GroupAccumulator> overwrittenGroups  = new ArrayList<>();

        for (GroupAccumulator acc : accumulators.values()) {
            if (existingGroupNames.contains(acc.groupName)) {
                overwrittenGroups.add(acc);
            } else {
                createdGroups.add(acc);
            }
        }

        // One entity per accumulator, in first-seen order; entities are built on dry runs too and
        // returned in the result.
        List<BeaconGroup> groups = accumulators.values().stream()
                .map(this::buildBeaconGroup)
                .toList();

        if (!dryRun) {
            saveAndAudit(groups, createdGroups, overwrittenGroups);
        }

        // Counts only valid rows; for example, groups of 2, 4 and 1 rows give 7.
        int totalValidBeacons = accumulators.values().stream().mapToInt(a -> a.rows.size()).sum();

        return new ImportResult(
                groups,
                totalValidBeacons,
                createdGroups.size(),
                overwrittenGroups.size(),
                invalidRows
        );
    }

    private void saveAndAudit(List<BeaconGroup> groups, List<GroupAccumulator> createdGroups, List<GroupAccumulator> overwrittenGroups) {
        // Saving and auditing share one writable context and commit once, after the audit call
        // returns.
        try (PssHibernateThreadContext dbContext = databaseContextProvider.getContext()) {
            saveBeaconGroups(groups, dbContext);
            auditLogForImport(createdGroups, overwrittenGroups);
            dbContext.commit();
        }
    }

    private void auditLogForImport(List<GroupAccumulator> createdGroups, List<GroupAccumulator> overwrittenGroups) {
        String createdGroupsDescription = getImportGroupsDescriptionForAuditLog(createdGroups);
        String overwrittenGroupsDescription = getImportGroupsDescriptionForAuditLog(overwrittenGroups);
        auditLogger.log(auditEntryBuilder(), AuditTemplateType.BEACON_GROUPS_IMPORT, createdGroups.size(),
                createdGroupsDescription, overwrittenGroups.size(), overwrittenGroupsDescription);
    }

    /**
     * Used for both the created and the overwritten lists. Entries are sorted by name, so B with 2
     * rows and A with 3 give "[A: 3, B: 2]"; an empty list gives "[]".
     */
    private String getImportGroupsDescriptionForAuditLog(List<GroupAccumulator> createdGroups) {
        return createdGroups.stream()
                .sorted(Comparator.comparing(group -> group.groupName))
                .map(group -> group.groupName + ": " + group.rows.size())
                .collect(Collectors.joining(", ", "[", "]"));
    }

    private AuditEntryBuilder auditEntryBuilder() {
        return AuditEntryBuilder.create(auditSessionSupplier.get());
    }

    public String exportToCsv(Long groupId) {
        final List<BeaconGroup> groups;
        try (PssHibernateThreadContext ctxt = databaseContextProvider.getReadOnlyContext()) {
            // A null id exports every group; an unknown id throws BeaconGroupException from
            // getBeaconGroup.
            groups = groupId == null ? ctxt.db.beaconGroups.findAll() : List.of(getBeaconGroup(groupId, ctxt));
        }
        // Export and audit run after the read-only context has closed.
        String result = BeaconCsvExporter.export(groups);
        auditLogForExport(groups);
        return result;
    }

    private void auditLogForExport(List<BeaconGroup> groups) {
        auditLogger.log(auditEntryBuilder(), AuditTemplateType.BEACON_GROUPS_EXPORT, groups.stream()
                .map(BeaconGroup::getName)
                .toList());
    }

    public void deleteBeaconGroup(Long beaconGroupId) {
        try (PssHibernateThreadContext ctxt = databaseContextProvider.getContext()) {
            // Profiles are unlinked before the group is deleted, inside the same context and
            // commit.
            unlinkBeaconGroupFromDeviceProfiles(beaconGroupId, ctxt);
            deleteBeaconGroup(beaconGroupId, ctxt);
            ctxt.commit();
        }
    }

    private void unlinkBeaconGroupFromDeviceProfiles(Long beaconGroupId, PssHibernateThreadContext context) {
        //We call validateBeaconGroup() here just to get a list of IDs of the device profiles
        //containing the group we are about to delete.
        BeaconDeviceProfileValidationResultAdto beaconValidationResult = validateBeaconGroup(beaconGroupId);

        // isValid means no V200 profile references the group, so there is nothing to unlink.
        if (beaconValidationResult.isValid) {
            return;
        }
        List<Long> profileIds = beaconValidationResult.deviceProfilesContainingBeaconGroup.stream()
                .map(BeaconDeviceProfileAdto::getId)
                .toList();

        LOG.info("Deleting beacon group %s triggers unlinking from %s device profile(s): %s",
                beaconGroupId, profileIds.size(), profileIds);

        List<DeviceProfile> deviceProfiles = context.db.deviceProfiles.get(profileIds);

        for (DeviceProfile deviceProfile : deviceProfiles) {
            // Only V200 configurations carry beaconGroupIds; any other profile in the list is left
            // unchanged.
            if (deviceProfile.getPssxConfigOrDefault() instanceof V200DeviceProfileConfiguration config) {
                // The clone, taken before any change, is the before-image for the audit diff.
                DeviceProfile currentProfile = deviceProfile.clone();

                config.beaconGroupIds.remove(beaconGroupId);
                // Removing the last group sets the list to null and turns off the no-record zone,
                // which validateBeaconGroup then treats as no reference.
                if (config.beaconGroupIds.isEmpty()) {
                    config.beaconGroupIds = null;
                    config.enableNoRecordZone = false;
                }
                // Puts the changed V200 config back into the parsed configuration and sets that on
                // the profile, so the profile itself carries the change.
                DeviceProfileConfiguration parsedConfiguration = deviceProfile.getParsedConfiguration();
                parsedConfiguration.v200 = config;
                deviceProfile.setParsedConfiguration(parsedConfiguration);

                // Each unlinked profile gets its own DEVICE_PROFILE_UPDATED entry under the SYSTEM
                // session, separate from the group deletion entry.
                auditLogic.auditDifference(currentProfile, deviceProfile, AuditSession.SYSTEM,
                        AuditEntry.EventType.DEVICE_PROFILE_UPDATED);
            }
        }
    }

    private void deleteBeaconGroup(Long beaconGroupId, PssHibernateThreadContext context) {
        BeaconGroup beaconGroup = getBeaconGroup(beaconGroupId, context);
        context.db.beaconGroups.delete(beaconGroup);

        // The group's name and id are read from the entity after delete was called on it.
        auditLogger.log(auditEntryBuilder(), AuditTemplateType.BEACON_GROUP_DELETED,
                beaconGroup.getName(),
                beaconGroup.getId());
    }

    public BeaconDeviceProfileValidationResultAdto validateBeaconGroup(Long beaconGroupId) {
        List<BeaconDeviceProfileAdto> beaconDeviceProfilesContainingBeaconGroupId;
        try (PssHibernateThreadContext ctxt = databaseContextProvider.getReadOnlyContext()) {
            // Called only for its check: an unknown id throws before any profile is scanned.
            getBeaconGroup(beaconGroupId, ctxt);

            // Scans all V200-family profiles and keeps those whose V200 config lists this id; a
            // null config or a null id list is skipped.
            beaconDeviceProfilesContainingBeaconGroupId = ctxt.db.deviceProfiles.getProfilesByFamily(DeviceProfileFamily.V200).stream()
                    .filter(deviceProfile -> {
                        if (deviceProfile.getPssxConfigOrDefault() != null) {
                            PssxDeviceProfileConfiguration pssxConfig = deviceProfile.getPssxConfigOrDefault();
                            if (pssxConfig instanceof V200DeviceProfileConfiguration v200Config) {
                                if (v200Config.beaconGroupIds != null && v200Config.beaconGroupIds.contains(beaconGroupId)) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    })
                    .map(deviceProfile -> new BeaconDeviceProfileAdto(deviceProfile.getId(), deviceProfile.getName()))
                    .toList();
        }

        // isValid is true exactly when no profile matched, and the profile list is then passed as
        // null rather than empty.
        return new BeaconDeviceProfileValidationResultAdto(
                beaconDeviceProfilesContainingBeaconGroupId.isEmpty(),
                beaconDeviceProfilesContainingBeaconGroupId.isEmpty() ? null : beaconDeviceProfilesContainingBeaconGroupId
        );
    }

    private BeaconGroup getBeaconGroup(Long beaconGroupId, PssHibernateThreadContext ctxt) {
        // A null lookup result becomes a BeaconGroupException, so callers never receive a null
        // group.
        BeaconGroup beaconGroup = ctxt.db.beaconGroups.findById(beaconGroupId);

        if (beaconGroup == null) {
            throw new BeaconGroupException("Beacon group with id " + beaconGroupId + " does not exist.");
        }
        return beaconGroup;
    }

    private Set<String> fetchExistingGroupNames() {
        try (PssHibernateThreadContext ctxt = databaseContextProvider.getReadOnlyContext()) {
            return ctxt.db.beaconGroups.findAllGroupNames();
        }
    }

    private BeaconGroup buildBeaconGroup(GroupAccumulator acc) {
        List<Beacon> beacons = acc.rows.stream()
                .map(row -> new Beacon(
                        row.getMacAddress().toUpperCase().trim(),
                        row.getNrzMinRssi(),
                        row.getName() != null ? row.getName().trim() : null,
                        row.isNoRecordZone()
                ))
                .toList();

        // Wraps the list under the key "beacons", the shape BeaconJsonParser reads back.
        String beaconsJson = GSON.toJson(Map.of("beacons", beacons));
        return new BeaconGroup(acc.groupName, beaconsJson);
    }

    private void saveBeaconGroups(List<BeaconGroup> groups, PssHibernateThreadContext dbContext) {
        for (BeaconGroup group : groups) {
            // An existing group with the same name keeps its row and id, and only its JSON is
            // replaced. The built entity takes that id, so the returned result refers to the
            // stored row.
            BeaconGroup existingGroup = dbContext.db.beaconGroups.findByName(group.getName());

            if (existingGroup != null) {
                existingGroup.setBeaconsJson(group.getBeaconsJson());
                dbContext.db.beaconGroups.update(existingGroup);
                group.setId(existingGroup.getId());
            } else {
                dbContext.db.beaconGroups.save(group);
            }
        }
    }

    /**
     * Holds the valid CSV rows for one trimmed group name, in file order.
     */
    private static class GroupAccumulator {
        final String groupName;
        final List<BeaconCsvRow> rows = new ArrayList<>();

        GroupAccumulator(String groupName) {
            this.groupName = groupName;
        }

        void add(BeaconCsvRow row) {
            rows.add(row);
        }
    }

    /**
     * The two counts come from the name check made before saving. invalidRows can be non-empty
     * only on a dry run, since a real import with invalid rows throws instead.
     */
    public record ImportResult(
            List<BeaconGroup> groups,
            int totalValidBeacons,
            int createdGroupCount,
            int overwrittenGroupCount,
            List<ImportResult.InvalidRow> invalidRows
    ) {
        /**
         * rowNumber is the CSV line counted from 1 with the header included, so the first data row
         * is 2.
         */
        public record InvalidRow(int rowNumber, BeaconCsvRow rawRow, List<String> errors) {

        }
    }
}
