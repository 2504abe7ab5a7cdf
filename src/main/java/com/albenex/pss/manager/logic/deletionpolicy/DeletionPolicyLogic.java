/*
 * Reads and changes the deletion policy settings and turns a planned policy change into results.
 * populateAdto fills the settings DTO with custom-field labels and an incident deletion forecast.
 * updateDeletionPolicy turns the incident retention scheduled report on or off, committing that in
 * its own context, before it saves the new policy through settingsLogic. The CSV export and the
 * count both run database queries in read-only contexts. neutraliseFormula protects every exported
 * cell.
 */
package com.albenex.pss.manager.logic.deletionpolicy;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeletionPolicyChangeInfo;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.TimePeriod;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.webserver.api.dto.DeletionPolicySettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ReportDateFormatter;
import com.opencsv.CSVWriter;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

public class DeletionPolicyLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * The order here must match the order of the columns built for each line in the CSV export
     * below.
     */
    public static final String[] SUMMARY_CSV_HEADERS = new String[] {
      "file name", "urn", "device", "original date", "new date", "reason"
    };

    private final Logic logic;

    public DeletionPolicyLogic(Logic logic) {
        this.logic = logic;
    }

    /**
     * Builds the factory defaults, with every period in seconds. For example, days30 is
     * 60*60*24*30 = 2,592,000 seconds.
     */
    public static DeletionPolicy createDefaultDeletionPolicy() {
        long days365 = 60 * 60 * 24 * 365L;
        long days30 = 60 * 60 * 24 * 30L;
        long days7 = 60 * 60 * 24 * 7L;
        long days14 = 60 * 60 * 24 * 14L;

        // Footage with bookmarks is kept 90 days (days30 * 3), and audit logs are kept 5 years
        // (days365 * 5).
        return DeletionPolicy.builder()
                .incidentConfigurationType(IncidentDeletionPolicy.ConfigurationType.never_delete)
                .keepForSecsAfterRecord(days30) // 30 days after record
                .keepForSecsAfterOffload(days7) // a week after offload
                .keepForSecsAfterRemovedFromIncident(days7) // a week after removed from incident
                .keepForSecsAfterDeleteRequested(days7)
                .forceDeleteSecsAfterRecord(days365)
                // exports
                .autoDeleteExports(true)
                .keepExportsForSecs(days14)
                // bookmarks
                .autoDeleteBookmarkedFootage(true)
                .keepBookmarkedForSecsAfterRecord(days30 * 3)
                // audit logs
                .keepAuditLogsForSecs(days365 * 5)
                .keepAuditLogsForAtLeastYears(1)
                .build();
    }

    /**
     * The forecast always uses advanced_config, whatever type is saved. Display names come from
     * the stored policy's category keys.
     */
    public void populateAdto(DeletionPolicySettingsAdto adto, PssVisit visit, CFLocale locale) {
        DeletionPolicy deletionPolicy = logic.settingsLogic().getSettings().getDeletionPolicy();
        DeletionPolicyLogicAdtoFieldHelper helper = new DeletionPolicyLogicAdtoFieldHelper(logic);
        // forecast as if the advanced configuration were in use
        DeletionPolicy advancedConfigTestPolicy = deletionPolicy.clonePolicy();
        advancedConfigTestPolicy.setIncidentRetentionConfigurationType(IncidentDeletionPolicy.ConfigurationType.advanced_config);
        helper.forecastNowAndThenFor(advancedConfigTestPolicy, visit, locale)
                .applyAdvancedConfigEstimation(adto);
        helper.addInCustomFieldDisplayNames(deletionPolicy, adto);
    }

    /**
     * The report is enabled only when the incident type is not never_delete and notification is
     * requested. Otherwise any existing report is disabled. The report change commits before
     * updateSettings runs.
     */
    public void updateDeletionPolicy(DeletionPolicySettingsAdto adto, AuditSession auditSession){
        // adjust the report
        ScheduledReport newScheduledReport = null;
        ScheduledReport currentScheduledReport = logic.getSettings().getIncidentRetentionScheduledReport();
        if (!IncidentDeletionPolicy.ConfigurationType.never_delete.equals(adto.incident.configurationType) && adto.incident.notifyWhenIncidentsNearDeletion) {
            newScheduledReport = enableIncidentRetentionReport(currentScheduledReport);
        } else {
            newScheduledReport = disableIncidentRetentionReport(currentScheduledReport);
        }

        // The lambda needs an effectively final variable, and newScheduledReport is assigned in
        // two branches.
        ScheduledReport finalNewScheduledReport = newScheduledReport;
        logic.settingsLogic().updateSettings(settings -> {
            settings.updateDeletionPolicy(adto.toDeletionPolicy(),
                                          finalNewScheduledReport);
            settings.setVideosScheduledDeletedInSecs(adto.videosScheduledDeletedInSecs);
        }, auditSession);
    }

    /**
     * Nothing runs when this method is called. The query and the CSV writing happen only when the
     * returned StreamingOutput is written. The read-only context is opened then and closed with
     * the writer.
     */
    public StreamingOutput getStreamingOutputForDeletionPolicyConfigChanges(
      UiBundle.Accessor clientBundle,
      DeletionPolicySettingsAdto oldConfig,
      DeletionPolicySettingsAdto newConfig) {

        return (OutputStream output) -> {

            Function<Date, String> calendarFormatter = ReportDateFormatter::formatDate;

            // Fields are quoted and escaped with a double quote, and lines end with "\n" whatever
            // the platform.
            try (
              CSVWriter csvWriter = new CSVWriter(
                new OutputStreamWriter(output, StandardCharsets.UTF_8),
                ',',
                '\"',
                '\"',
                "\n");
              PssHibernateThreadContext ctxt = logic.getReadOnlyContext()
            ) {
                // Passing true quotes every field, including the header.
                csvWriter.writeNext(SUMMARY_CSV_HEADERS, true);

                // This is the start of tomorrow in the server's default time zone. A new deletion
                // date earlier than it is shown with the localised "immediate" label.
                Date firstDateAfterToday = DateUtil.nDaysAfter(DateUtil.startOfToday(), 1, TimeZone.getDefault(), Locale.getDefault());
                final String immediate = clientBundle.getString(UiBundle.Key.DeletionPolicyChangeSummaryImmediate);

                // The callback is called once for each video file whose deletion schedule differs
                // between the old and new policies, and each call writes one CSV line.
                ctxt.db.videoFiles.calculateDeletionPolicyChange(
                  oldConfig.toDeletionPolicy(),
                  newConfig.toDeletionPolicy(),
                  (DeletionPolicyChangeInfo info) -> {
                    // Every cell passes through neutraliseFormula. A missing old date becomes an
                    // empty cell.
                    String[] line = new String[]{
                      neutraliseFormula(info.getVideoFile().getOriginalName()),
                      neutraliseFormula(info.getVideoFile().getUrn()),
                      neutraliseFormula(info.getDevice().getShortId()),
                      neutraliseFormula(
                        info.getOldDeletionInfo().getScheduledDeletionDate() != null ?
                          calendarFormatter.apply(info.getOldDeletionInfo().getScheduledDeletionDate()) :
                          ""),
                      neutraliseFormula(
                        evaluateNewScheduledStringForStreamingOutput(
                          info.getNewDeletionInfo().getScheduledDeletionDate(),
                          firstDateAfterToday, immediate, calendarFormatter)),
                      neutraliseFormula(
                        info.getNewDeletionInfo().getDeleteDateExplanation(
                          calendarFormatter,
                          clientBundle,
                          true)),
                    };
                    csvWriter.writeNext(line, true);
                  }
                );
                // The writer is flushed before the try block closes it, so buffered lines reach
                // the output.
                csvWriter.flush();
            }
        };
    }

    /**
     * Counts files the DTO's policy would delete within a week from now. The horizon is
     * 60*60*24*7*1000 = 604,800,000 ms. Making the last factor long keeps the product in long
     * arithmetic.
     */
    public int countVideoFilesForDeletion(DeletionPolicySettingsAdto deletionPolicySettingsAdto) {
        try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            Date now = DateUtil.getNow();
            long millisToAdd = 60 * 60 * 24 * 7 * 1000L;
            return ctxt.db.videoFiles.countVideoFilesForDeletion(deletionPolicySettingsAdto.toDeletionPolicy(), DateUtil.plusMillis(now,millisToAdd));
        }
    }

    /**
     * Guards against CSV formula injection: returns "" for a null or empty value,
     * otherwise prefixes a "'" when the value starts with a dangerous character.
     */
    public static String neutraliseFormula(String field) {
        // Only the first character is checked. For example, "-5" becomes "'-5", while "a=b" is
        // returned unchanged.
        return (field == null || field.isEmpty()) ? "" :
          field.charAt(0) == '=' ||
          field.charAt(0) == '+' ||
          field.charAt(0) == '-' ||
          field.charAt(0) == '@' ||
          field.charAt(0) == '\t' ||
          field.charAt(0) == '\r' ||
          field.charAt(0) == '\n' ? "'" + field : field;
    }

    /**
     * Dates before the first valid new deletion time are shown with the given "immediate" label.
     */
    private static String evaluateNewScheduledStringForStreamingOutput(
      Date newScheduledDate, Date firstValidNewDeletionTime, String unrealisticButImminent,
      Function<Date, String> calendarFormatter) {
        // A null date gives "". For example, with firstValidNewDeletionTime at tomorrow 00:00, a
        // date of today 15:00 gives the label and a date next week gives the formatted date.
        return (newScheduledDate == null) ?
          "" :
          newScheduledDate.before(firstValidNewDeletionTime) ?
            unrealisticButImminent :
            calendarFormatter.apply(newScheduledDate);
    }

    /**
     * There are three cases. A missing report is created, saved and committed. A disabled one is
     * loaded in a new context, enabled and committed. An enabled one is returned as it is.
     */
    private ScheduledReport enableIncidentRetentionReport(ScheduledReport incidentRetentionReport) {
        LOG.info("Enabling the incident retention report");
        if (incidentRetentionReport == null) {
            ScheduledReport scheduledReport;
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                scheduledReport = makeScheduledReportForIncidentRetention();
                ctxt.db.scheduledReports.save(scheduledReport);
                ctxt.commit();
            }
            return scheduledReport;
        } else if (!incidentRetentionReport.isEnabled()) {
            ScheduledReport scheduledReport;
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                // The report is loaded again in this context, so the setEnabled change is tracked
                // and committed here.
                scheduledReport = ctxt.db.scheduledReports.get(incidentRetentionReport);
                scheduledReport.setEnabled(true);
                ctxt.commit();
            }
            return scheduledReport;
        } else {
            return incidentRetentionReport;
        }
    }

    /**
     * Builds a daily report that covers one day, runs at midnight and keeps one old report.
     * evaluateNextRunTime is called only after all schedule fields are set.
     */
    private ScheduledReport makeScheduledReportForIncidentRetention(){
        ScheduledReport scheduledReport = new ScheduledReport();
        scheduledReport.setName("_deletion_policy_incident_retention");
        scheduledReport.setType(ReportType.INCIDENT_RETENTION);
        scheduledReport.setFrequency(new TimePeriod(TimePeriod.Period.DAY, 1));
        scheduledReport.setReportPeriod(new TimePeriod(TimePeriod.Period.DAY, 1));
        scheduledReport.setCreationTime(DateUtil.getNow());
        scheduledReport.setEnabled(true);
        scheduledReport.setReportTime(LocalTime.of(0, 0)); // midnight
        scheduledReport.setMaxOldReports(1);
        scheduledReport.evaluateNextRunTime();
        return scheduledReport;
    }

    /**
     * A null report is returned as null and nothing is written. Otherwise the report is loaded in
     * a new context, disabled and committed.
     */
    private ScheduledReport disableIncidentRetentionReport(ScheduledReport incidentRetentionReport) {
        LOG.info("Disabling the incident retention report");
        if (incidentRetentionReport != null) {
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                incidentRetentionReport = ctxt.db.scheduledReports.get(incidentRetentionReport);
                incidentRetentionReport.setEnabled(false);
                ctxt.commit();
            }
        }
        return incidentRetentionReport;
    }

    /**
     * Work is handed to a new DeletionPolicyCategoryUpdateHelper on each call.
     */
    public void checkPolicyAndUpdateAgainstCustomFields() {
        DeletionPolicyCategoryUpdateHelper helper = new DeletionPolicyCategoryUpdateHelper(logic);
        helper.checkPolicyAndUpdateAgainstCustomFields();
    }

}
