/*
 * Builds an AuditEntryFilter.Builder from an audit entry report configuration. The main
 * getFilterBuilder opens one shared read-only repository context and turns references into the
 * objects the filter needs: device names become devices, usernames become filter users, the export
 * job ID becomes its signature, the incident ID becomes an IncidentReference and the hex digest
 * becomes a SHA-256 Digest. It also converts translated event type names to enum values and copies
 * the config's plain text fields onto the builder. The ReportJob overload writes the job's dates
 * and report time into the passed config, then delegates to it.
 */
package com.albenex.pss.manager.model.reports.auditentries;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.logic.report.LegacyReportHelper;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.IncidentReference;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.repositories.DeviceRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ExportJobRepository;
import com.albenex.pss.manager.repositories.IncidentRepository;
import com.albenex.pss.manager.util.EventTypeUtil;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class AuditEntriesReportProviderImpl implements AuditEntriesReportProvider {

    private final EntityRepositoryFactory entityRepositoryFactory;
    private final Supplier<UiBundle.Accessor> serverBundleSupplier;
    private final LegacyReportHelper legacyReportHelper;

    public AuditEntriesReportProviderImpl(
            EntityRepositoryFactory entityRepositoryFactory,
            Supplier<UiBundle.Accessor> serverBundleSupplier,
            LegacyReportHelper legacyReportHelper
    ) {
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.serverBundleSupplier = serverBundleSupplier;
        this.legacyReportHelper = legacyReportHelper;
    }

    @Override
    public AuditEntryFilter.Builder getFilterBuilder(AuditEntryReportConfigAdto config) {
        // The three repositories come from one shared read-only context, and try-with-resources
        // closes them and the context as the builder is returned, so every lookup must happen
        // inside this block.
        try (
                EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext repositoryFactory =
                        entityRepositoryFactory.toFactoryWithSharedReadOnlyContext();
                DeviceRepository deviceRepo = repositoryFactory.create(DeviceRepository.class);
                ExportJobRepository exportJobRepo = repositoryFactory.create(ExportJobRepository.class);
                IncidentRepository incidentRepo = repositoryFactory.create(IncidentRepository.class);
        ) {
            var devices = new ArrayList<Device>();
            // findByDisplayId can return several devices for one name, and all are added; a name
            // with no match adds nothing instead of failing.
            if (!CollectionUtil.isEmpty(config.deviceNames)) {
                for (String deviceName : config.deviceNames) {
                    devices.addAll(deviceRepo.findByDisplayId(deviceName));
                }
            }

            var users = getUsers(config.usernames);

            // A missing export job or incident leaves its value null, so that criterion is left
            // unset rather than raising an error.
            String exportJobSignature = null;
            if (config.exportJobId != null) {
                var exportJob = exportJobRepo.findWithJoins(config.exportJobId);
                if (exportJob != null) {
                    exportJobSignature = exportJob.getSignature();
                }
            }

            IncidentReference incidentReference = null;
            if (config.incidentId != null) {
                var incident = incidentRepo.get(config.incidentId);
                if (incident != null) {
                    incidentReference = new IncidentReference(incident);
                }
            }

            Digest digest = null;
            // The digest text is always read as SHA-256; an Error thrown while converting it is
            // swallowed and leaves digest null, so the filter gets no digest criterion.
            if (!StringUtil.isEmpty(config.videoDigest)) {
                try {
                    digest = new Digest(Digest.DigestType.SHA_256, DigestController.toByteArray(config.videoDigest));
                }
                catch (Error e) {} // Bad digest
            }

            var convertedEventTypes = convertEventTypeStrings(config.languageCode, config.eventTypes);

            // The start is midnight at the beginning of startDate in the server's default zone,
            // and the end is midnight at the beginning of the day after endDate, so the whole last
            // day is covered; for an end date of day D the bound is the start of D+1. An empty
            // event type array is passed as null.
            return new AuditEntryFilter.Builder(serverBundleSupplier.get())
                    .setStartDate(config.startDate == null ? null : Instant.from(config.startDate.atStartOfDay().atZone(ZoneId.systemDefault())))
                    .setEndDate(config.endDate == null ? null : Instant.from(config.endDate.atStartOfDay().atZone(ZoneId.systemDefault())).plus(1L, ChronoUnit.DAYS))
                    .setReportTime(config.reportTime)
                    .setDevices(devices)
                    .setIncludeEventTypes(convertedEventTypes.length == 0 ? null : convertedEventTypes)
                    .setVideoFileUrn(StringUtil.trimToNull(config.videoUrn))
                    .setImportExportJobSignature(exportJobSignature)
                    .setIncidentReference(incidentReference)
                    .setUsers(users)
                    .setSignature(config.sigOrUserText)
                    .setLikeText(config.messageLikeText)
                    .setClientLikeText(config.clientLikeText)
                    .setServerLikeText(config.serverLikeText)
                    .setDigest(digest)
                    .setLocation(config.location)
                    .setLocaleCode(config.languageCode);
        }
    }

    @Override
    public AuditEntryFilter.Builder getFilterBuilder(AuditEntryReportConfigAdto config, ReportJob job) {
        // The job's values overwrite the caller's config object, so the caller sees the changed
        // dates and report time afterwards.
        var startDate = job.getStartDate();
        var endDate = job.getEndDate();

        config.startDate = startDate;
        config.endDate = endDate;
        config.reportTime = job.getReportTime();

        return getFilterBuilder(config);
    }

    /**
     * Each name is looked up in languageCode, or in "en" when that is null; names with no match
     * are dropped. If every name is unknown the array is empty, and the builder then receives
     * null, which sets no event type list at all.
     */
    private AuditEntry.EventType[] convertEventTypeStrings(String languageCode, String[] eventTypes) {
        if (eventTypes == null || eventTypes.length == 0) {
            return new AuditEntry.EventType[0];
        }
        return Arrays.stream(eventTypes)
                .map(eventType -> EventTypeUtil.getEventTypeForTranslatedEventTypeName(languageCode == null ? "en" : languageCode, eventType))
                .filter(Objects::nonNull)
                .toArray(AuditEntry.EventType[]::new);
    }

    /**
     * One filter user per username, in input order; a null or empty list gives an empty result.
     */
    private List<AuditFilterUser> getUsers(List<String> usernames) {
        var users = new ArrayList<AuditFilterUser>();
        if (!CollectionUtil.isEmpty(usernames)) {
            for (String username : usernames) {
                users.add(legacyReportHelper.findAuditFilterUserByUsername(username));
            }
        }
        return users;
    }


}
