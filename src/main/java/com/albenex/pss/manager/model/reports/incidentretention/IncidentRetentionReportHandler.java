/*
 * Builds a CSV list of incidents the deletion policy will remove, with each one's estimated
 * deletion time, label, owner and id. writeReport loads the incident field set and finds the
 * computed auto-delete field, failing the job when an advanced configuration needs that field but
 * it is absent. Otherwise doReport fetches candidate incidents in pages, estimates each deletion
 * date according to the policy's configuration type, sorts incidents by that date and writes one
 * row each. autoDeleteField and daysToQueryFor are instance state, set at the start of each
 * writeReport and read by later helpers, so setup and the field lookup must run before the fetch
 * and estimate steps.
 */
package com.albenex.pss.manager.model.reports.incidentretention;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.incidents.IncidentDeletionInfoDelegate;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory;
import com.albenex.pss.manager.logic.report.LegacyReportHelper;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.IncidentRepository;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class IncidentRetentionReportHandler extends ReportHandler {

  private static final Log LOG = Log.makeLog();
  /**
   * Prepended to every message passed to reportFailed.
   */
  private static final String ERROR_PREFIX = "Error creating report: ";

  /**
   * Set by writeReport and read by prepareBatch and estimateDate; null when no visible field is a
   * computed auto-delete field.
   */
  private CustomField autoDeleteField;
  /**
   * The default of 30 is replaced by setup from the init settings before each report.
   */
  private int daysToQueryFor = 30;

  private final CustomFieldsLogic customFieldsLogic;
  private final LegacyReportHelper legacyReportHelper;
  private final SettingsController settingsController;

  private final InitSettings initSettings;

  public IncidentRetentionReportHandler(EntityRepositoryFactory entityRepositoryFactory, @Qualifier("ServerBundle") UiBundle.Accessor uiBundle, CustomFieldsLogic customFieldsLogic, LegacyReportHelper legacyReportHelper, SettingsController settingsController, InitSettings initSettings) {
    super(ReportType.INCIDENT_RETENTION, entityRepositoryFactory, uiBundle);

    this.customFieldsLogic = customFieldsLogic;
    this.legacyReportHelper = legacyReportHelper;
    this.settingsController = settingsController;

    this.initSettings = initSettings;
  }

  @Override
  public ReportJob writeReport(ReportJob job, ReportFileStore reportDir, ReportSession session) {
    session.progressChanged(null, "Initialising...");
    setup(initSettings);

    IncidentDeletionPolicy.ConfigurationType incidentConfigType = legacyReportHelper.getIncidentRetentionConfigurationType();

    CustomFieldSet incidentFields = customFieldsLogic.getFieldSet(CustomFieldFamily.INCIDENT_ALL);
    autoDeleteField = findIncidentAutoDeleteField(incidentFields);
    // A missing auto-delete field is fatal only under advanced_config; the other configuration
    // types estimate dates without it.
    if (this.autoDeleteField == null && incidentConfigType.equals(IncidentDeletionPolicy.ConfigurationType.advanced_config)) {
      //Here we add the error message to the job that was passed in
      String msg = "Missing incident auto delete field, unable to generate incident retention report";
      LOG.error(msg);
      job.reportFailed(ERROR_PREFIX + msg);
    } else {
      // doReport marks the job ready or failed itself, so the job is returned in either state.
      doReport(job, reportDir, session, incidentFields);
    }

    return job;
  }

  @Override
  public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
    // A fixed estimate that ignores the job and session.
    return 75000L;
  }

  private void setup(InitSettings initSettings) {
    daysToQueryFor = initSettings.getIncidentRetentionReportLongPeriodDays();
  }

  private CustomField findIncidentAutoDeleteField(CustomFieldSet incidentFields) {
    // Takes the first visible field flagged as computed auto-delete; hidden fields are never
    // considered.
    return incidentFields.getVisibleFields().stream()
        .filter(CustomField::isComputedAutoDelete)
        .findFirst()
        .orElse(null);
  }

  private void doReport(ReportJob reportJob, ReportFileStore reportDir, ReportSession session, CustomFieldSet incidentFields) {
    CustomField incidentLabelField = customFieldsLogic.getIncidentLabelField();

    session.progressChanged(null, "Fetching incidents...");
    // Keys are ordered by estimated deletion date, then by id, and that order carries through to
    // the CSV rows.
    SortedMap<IncidentSummary, Date> incidents = getOrderedIncidentSummaries(incidentFields, incidentLabelField);

    session.progressChanged(null, "Calculating report data...");
    IncidentRetentionReport report = buildReportData(reportJob, incidentLabelField, incidents);

    session.progressChanged(null, "Writing report...");
    try {
      // If writing fails, the job is marked failed and the method returns before the job can be
      // marked ready.
      createCsvReport(report, reportJob, reportDir);
    } catch (IOException e) {
      LOG.error(e, "Error writing report");
      reportJob.reportFailed(ERROR_PREFIX + StringUtil.errorToString(e));
      return;
    }

    // These steps run only after the report was written successfully.
    reportJob.setAvailableFormats(ReportJob.ReportFormat.CSV);
    session.progressChanged(null, "Done");
    reportJob.reportReady();
  }

  private SortedMap<IncidentSummary, Date> getOrderedIncidentSummaries(CustomFieldSet incidentFields, CustomField incidentLabelField) {
    ArrayList<IncidentSummary> incidents = new ArrayList<>();
    // The label field is fetched with each incident so getLabel can read its value; with no label
    // field, no extra fields are requested.
    List<CustomField> fieldsToFetch = incidentLabelField == null ? List.of() : List.of(incidentLabelField);
    DeletionPolicy policy = settingsController.getDeletionPolicy();

    try (IncidentRepository repo = entityRepositoryFactory.createReadOnly(IncidentRepository.class)) {
      // An AtomicInteger holds the offset because the lambda below reads it and a reassigned local
      // variable could not be captured.
      AtomicInteger offset = new AtomicInteger(0);
      // Pages hold up to 101 incidents, and the loop repeats only while a page comes back full.
      // Starting at 101 forces the first pass. For 250 incidents, the pages have 101, 101 and 48
      // incidents, at offsets 0, 101 and 202, and the loop stops after 48.
      int fetchedIncidents = 101;
      while (fetchedIncidents > 100) {
        IncidentFindForAutoDeleteFactory.FindDeleteParams params = repo.executeWithResult(context -> {
          return new IncidentFindForAutoDeleteFactory.FindDeleteParams(context, incidentFields, 101, offset.get(), false, daysToQueryFor, fieldsToFetch);
        });
        IncidentDeletionPolicy.ConfigurationType type = policy.getIncidentRetentionConfigurationType();
        List<IncidentSummary> incidentBatch = new IncidentFindForAutoDeleteFactory(uiBundle)
            .getFindMethod(type).findIncidentsToDelete(policy, params);
        fetchedIncidents = incidentBatch.size();
        offset.getAndAdd(fetchedIncidents);
        // estimateDate reads the auto-delete value from each summary under advanced_config, so
        // prepareBatch must fill it in here for every incident in the batch.
        if (policy.getIncidentRetentionConfigurationType().equals(IncidentDeletionPolicy.ConfigurationType.advanced_config)) {
          //custom fields need to be added after the query for the incidents has been run!
          prepareBatch(repo, incidentFields, uiBundle, incidentBatch);
        }
        incidents.addAll(incidentBatch);
      }
    }

    return workOutAndSortByEstimatedDeletionTime(incidents, policy);
  }

  private SortedMap<IncidentSummary, Date> workOutAndSortByEstimatedDeletionTime(ArrayList<IncidentSummary> incidents, DeletionPolicy policy) {
    if (!incidents.isEmpty()) {
      // Under never_delete, any candidate incident is treated as an inconsistency: the method
      // throws, listing the incidents and the policy summary. An empty list passes through and
      // yields an empty map without estimateDate being called.
      if (policy.getIncidentRetentionConfigurationType().equals(IncidentDeletionPolicy.ConfigurationType.never_delete)) {
        throw new IllegalStateException("Should not have any incidents expected for deletion when the deletion policy is set to 'never_delete';%n%s%n%s".formatted(
                incidents.stream().map(IncidentSummary::toString).collect(Collectors.joining(System.lineSeparator())),
                policy.getSummary()));
      }
    }

    Map<IncidentSummary, Date> incidentsToDeleteTime = mapIncidentsToEstimatedDeletionTime(incidents, policy);

    // The map is ordered by deletion date, then by incident id, so incidents with the same date are
    // all kept in the report. A null date would make this comparator throw.
    TreeMap<IncidentSummary, Date> sorted = new TreeMap<>(Comparator.<IncidentSummary, Date>comparing(incidentsToDeleteTime::get)
        .thenComparing(i -> i.id.toString()));
    sorted.putAll(incidentsToDeleteTime);
    return sorted;
  }

  private Map<IncidentSummary, Date> mapIncidentsToEstimatedDeletionTime(ArrayList<IncidentSummary> incidents, DeletionPolicy policy) {
    // Collectors.toMap throws IllegalStateException if two incidents in the list are equal keys.
    return incidents.stream()
        .collect(Collectors.toMap(i -> i,
            i -> estimateDate(i, policy)));
  }

  private Date estimateDate(IncidentSummary incident, DeletionPolicy policy) {
    // advanced_config takes the incident's auto-delete value as a date and throws if it is not
    // one. The two time-based types compute the date from a retention restriction. never_delete
    // should never reach here and throws.
    return switch (policy.getIncidentRetentionConfigurationType()) {
      case advanced_config ->
          Optional.ofNullable(incident.getFieldValue(autoDeleteField).coerceToDate())
              .orElseThrow(() -> new IllegalArgumentException("Auto delete field must be a date or timestamp"));
      case delete_after_time, protect_by_category -> estimateDeletionTime(incident, policy);
      case never_delete -> throw new IllegalStateException("We should not be estimating deletion time for a 'never delete' policy");
    };
  }

  private Date estimateDeletionTime(IncidentSummary updated, DeletionPolicy policy) {
    var delegate = new IncidentDeletionInfoDelegate();
    // Under protect_by_category, the restriction comes from the incident's category, if one
    // applies. Otherwise the policy's general retention period is used. The field set is fetched
    // again for every incident.
    IncidentDeleteRestriction restriction = policy.getIncidentRetentionConfigurationType().equals(IncidentDeletionPolicy.ConfigurationType.protect_by_category) ?
        delegate.determineApplicableCategoryRestrictionIfAny(updated, policy, customFieldsLogic.getFieldSet(CustomFieldFamily.INCIDENT_ALL))
        : policy.getIncidentRetentionPeriod();
    return delegate.calculateDeletionDate(updated, restriction);
  }

  private void prepareBatch(IncidentRepository repo, CustomFieldSet incidentFields, UiBundle.Accessor uiBundle, List<IncidentSummary> batch) {
    for (IncidentSummary incidentSummary : batch) {
      // Each incident is loaded in full with its joins, one lookup per incident, because
      // evaluating the computed field needs the whole incident rather than the summary.
      Incident incident = repo.getWithJoins(incidentSummary.id);
      Variant variant = incidentFields.evaluate(incident, autoDeleteField, uiBundle);
      incidentSummary.addFieldValue(autoDeleteField.getName(), variant);
    }
  }

  private IncidentRetentionReport buildReportData(ReportJob reportJob, CustomField incidentLabelField, Map<IncidentSummary, Date> incidentData) {
    ArrayList<IncidentRetentionReport.IncidentRetentionReportItem> reportItems = new ArrayList<>();
    // Rows follow the map's iteration order, which is deletion-date order when called from
    // doReport; Instant.toString renders each date as ISO-8601 text in UTC.
    for (Map.Entry<IncidentSummary, Date> entry : incidentData.entrySet()) {
      IncidentSummary incidentSummary = entry.getKey();
      Date incidentDate = entry.getValue();
      reportItems.add(new IncidentRetentionReport.IncidentRetentionReportItem(incidentDate.toInstant().toString(), getLabel(incidentLabelField, incidentSummary), incidentSummary.ownerUsername, incidentSummary.id.toString()));
    }
    // The start time, end time and version are kept on the report object, but createCsvReport
    // writes only its items.
    return new IncidentRetentionReport(reportJob.getSystemStartDateTime(), reportJob.getSystemEndDateTime(), reportJob.getVersion(), reportItems);
  }

  private static String getLabel(CustomField incidentLabelField, IncidentSummary incident) {
    // The incident signature is the fallback label, both when no label field exists and when the
    // incident has no value for it.
    if (incidentLabelField == null) return incident.signature;
    Variant variant = incident.getFieldValue(incidentLabelField);
    return variant == null ? incident.signature : incident.getFieldValue(incidentLabelField).getText();
  }

  private void createCsvReport(IncidentRetentionReport report, ReportJob reportJob, ReportFileStore reportDir) throws IOException {
    // The header row is written first, then one row per item in report order; the writer is closed
    // when the block exits, even on failure.
    try (CSVWriter writer = createCsvWriter(reportDir, reportJob)) {
      writeColumnHeaders(writer);
      for (IncidentRetentionReport.IncidentRetentionReportItem item : report.getItems()) {
        String[] line = {item.scheduledDeletionTime(), item.label(), item.ownerUsername(), item.id()};
        writer.writeNext(line);
      }
    }
  }

  /**
   * Column order must match the line array built in createCsvReport: deletion time, label, owner,
   * id.
   */
  private void writeColumnHeaders(CSVWriter writer) {
    //Write the column headers
    String[] columns = new String[]{
        uiBundle.getString(UiBundle.Key.ReportIncidentRetentionIncidentScheduledDeletionTime),
        uiBundle.getString(UiBundle.Key.ReportIncidentRetentionIncidentLabel),
        uiBundle.getString(UiBundle.Key.ReportIncidentRetentionIncidentOwner),
        uiBundle.getString(UiBundle.Key.ReportIncidentRetentionIncidentId)
    };
    writer.writeNext(columns);
  }

}
