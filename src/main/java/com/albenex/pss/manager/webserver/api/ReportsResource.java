/*
 * Serves the /reports REST endpoints. It lists report jobs the caller may see, offers the options
 * for building a report, validates and starts one-time report jobs, and opens a live feed of job
 * changes. Reads use read-only repositories from the factory. Creation runs type-specific checks
 * on the request, builds a job through ReportJobFactory from the dependency resolver, and hands it
 * to ReportProcessor. Single reports and scheduled reports go to other resource classes. The
 * nested subscription first sends the full visible list, then only the changes and removals that
 * its listener callbacks collected, guarded by the instance lock.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.report.ReportAllowedActions;
import com.albenex.pss.manager.logic.report.ReportAutoCopyAutoField;
import com.albenex.pss.manager.logic.report.ReportHelper;
import com.albenex.pss.manager.logic.report.ReportJobFactory;
import com.albenex.pss.manager.logic.report.ReportResourceFactory;
import com.albenex.pss.manager.logic.report.action.ReportProcessor;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportJobFilter;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.repositories.CustomReportScheduleRepository;
import com.albenex.pss.manager.repositories.DeviceRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ExportJobRepository;
import com.albenex.pss.manager.repositories.IncidentRepository;
import com.albenex.pss.manager.repositories.ReportRepository;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.manager.util.EventTypeUtil;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateReportOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.ReportAutoFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.ReportJobAdto;
import com.albenex.pss.manager.webserver.api.dto.ReportTypeAdto;
import com.albenex.pss.manager.webserver.api.dto.UserSummaryReportConfigAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.springframework.stereotype.Controller;

/**
 * Spring-managed JAX-RS root for /reports; its three collaborators come in through the constructor
 * and are kept for the life of the instance.
 */
@Controller
@Path("/reports")
public class ReportsResource extends PssRootResource
{
    /**
     * Shared logger; the static nested subscription class also writes its trace output through it.
     */
    private static final Log LOG = Log.makeLog();
    
    /**
     * Builds the subresources for single reports and for scheduled reports.
     */
    private final ReportResourceFactory reportResourceFactory;
    /**
     * Runs each newly built job in createReport; the job it returns is the one the response
     * describes.
     */
    private final ReportProcessor reportProcessor;
    /**
     * Opens every repository this class uses, always inside try-with-resources so each one is
     * closed when its block ends; the subscription gets it too.
     */
    private final EntityRepositoryFactory entityRepositoryFactory;

    public ReportsResource(ReportResourceFactory reportResourceFactory, ReportProcessor reportProcessor, EntityRepositoryFactory entityRepositoryFactory)
    {
        super();
        this.reportResourceFactory = reportResourceFactory;
        this.reportProcessor = reportProcessor;
        this.entityRepositoryFactory = entityRepositoryFactory;
    }

    /**
     * Loads every stored job but keeps only those visible to the current visit. Each kept job
     * carries its allowed actions as a string, so the client knows what the caller may do with it.
     * The permission list names view and manage rights for both plain and scheduled reports.
     */
    @GET
    @PssPermissionRequired(
        value={
            PssPermission.REPORTS_VIEW,
            PssPermission.REPORTS_MANAGE,
            PssPermission.SCHEDULED_REPORTS_VIEW,
            PssPermission.SCHEDULED_REPORTS_MANAGE
        })
    public List<ReportJobAdto> getReports()
    {
        try (ReportRepository repo = entityRepositoryFactory.createReadOnly(ReportRepository.class))
        {
            List<ReportJobAdto> reports = new ArrayList<>();
            List<ReportJob> foundJobs = repo.find();

            for (ReportJob report: foundJobs)
            {
                // Allowed actions come from both the job and the visit, so visibility is worked
                // out per caller on each call and is not stored.
                ReportAllowedActions allowedActions = new ReportAllowedActions(report, getVisit());
                if(!allowedActions.isVisible())
                    continue;

                reports.add(new ReportJobAdto(report, allowedActions.asString()));
            }
            return reports;
        }
    }
    
    /**
     * The regex admits only digits, so negative or non-numeric ids never reach here. An id of 0
     * returns null, which JAX-RS answers as not found.
     */
    @Path("/{reportId:\\d+}")
    public ReportResource getReport(@PathParam("reportId") long reportId)
    {
        if(reportId != 0)
        {
            return reportResourceFactory.createReportResource(reportId, getResourceContext());
        }
        return null;
    }
    
    @Path("/scheduled")
    public ScheduledReportsResource getScheduledReportsResource()
    {
        // A new scheduled-reports subresource is built per request, sharing this instance's
        // factory.
        return new ScheduledReportsResource(getResourceContext(), reportResourceFactory);
    }
    
    /**
     * Fills in what a client needs to build a report form: implemented types, a default date
     * range, auto-copy fields, custom schedules that are not deleted, and a default start-of-day
     * time.
     */
    @PssPermissionRequired(value={PssPermission.REPORTS_MANAGE, PssPermission.SCHEDULED_REPORTS_MANAGE})
    @Path("create")
    @GET
    public CreateReportOptionsAdto getCreateReportOptions()
    {
        CreateReportOptionsAdto options = new CreateReportOptionsAdto();

        // The auto-copy option is shown only when an active auto-copy file space exists.
        options.showAutoCopyFileEnabled = getLogic().fileStorageLogic().doesActiveReportAutoCopyFileSpaceExist();

        options.reportTypes = Arrays.stream(ReportType.values())
            .filter(ReportType::isImplemented)
            .map(type -> new ReportTypeAdto(type, getLogic().getInitSettings()))
            .toList();
        
        // LocalDate.now() uses the system default time zone. The default range ends yesterday and
        // starts one month before that; if today is the 15th, it runs from the 14th of last month
        // to the 14th of this month.
        LocalDate date = LocalDate.now();
        options.endDate = date.minusDays(1);
        options.startDate = date.minusDays(1).minusMonths(1);
        
        // One entry per ReportAutoCopyAutoField constant, in declaration order, each with its
        // field name and description.
        options.autoFields = new ArrayList<ReportAutoFieldAdto>();
        for (ReportAutoCopyAutoField autoField: ReportAutoCopyAutoField.values())
        {
            ReportAutoFieldAdto field = new ReportAutoFieldAdto(autoField.getFieldName(), autoField.getDescription());
            
            options.autoFields.add(field);
        }
        
        try (CustomReportScheduleRepository repo = entityRepositoryFactory.createReadOnly(CustomReportScheduleRepository.class))
        {
            List<CustomReportSchedule> schedules = repo.findAll();

            options.customSchedules = new ArrayList<>();
            for(CustomReportSchedule customSchedule : schedules)
            {
                // Schedules that carry a deletion timestamp are left out, so they can't be chosen
                // for new reports.
                if(customSchedule.getDeletionTimestamp() != null)
                    continue;

                options.customSchedules.add(new CustomScheduleAdto(customSchedule));
            }
        
        }

        // The options come back unsaved; nothing in this method writes to a repository.
        options.defaultReportTime = ReportHelper.getDefaultReportStartOfDay();
        
        return options;
    }
    
    /**
     * Only REPORTS_MANAGE is listed here, while the GET options also list
     * SCHEDULED_REPORTS_MANAGE. Checks run in order: type, dates, then type-specific config; the
     * first failure ends the request before any job is built.
     */
    @PssPermissionRequired(value={PssPermission.REPORTS_MANAGE})
    @Path("create")
    @POST
    public ReportJobAdto createReport(CreateReportOptionsAdto options)
    {
        if(options.reportType == null)
            throw new PssWebApplicationException("Report type is invalid");
        
        // Audit-entry reports may leave out either date or both; every other type needs both.
        boolean canDatesBeNull = (options.reportType == ReportType.AUDIT_ENTRIES);
        
        if (!canDatesBeNull && (options.endDate == null))
            throw new PssWebApplicationException("End date cannot be empty");
        
        if (!canDatesBeNull && (options.startDate == null))
            throw new PssWebApplicationException("Start date cannot be empty");
        
        // Checked only when both dates are given. Equal dates pass because isAfter is strict, so a
        // single-day range with start and end on the same day is valid.
        if ((options.startDate != null) && (options.endDate != null) && (options.startDate.isAfter(options.endDate)))
        {
            throw new PssWebApplicationException("Start date cannot be after end date.");
        }
        
        // A user summary config is optional and checked only when sent. Audit entries and user
        // export must have a config or get a bare 400. Other types pass through unchanged.
        switch (options.reportType)
        {
            case USER_SUMMARY:
                if (options.config != null)
                {
                    handleUserSummary(options);
                }
                break;
            case AUDIT_ENTRIES:
                if (options.config == null)
                {
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
                validateAuditLogReportConfig(options.config);
                // Runs after validation, which already read the event-type names in the normalized
                // form of this same language code.
                addLanguageCodeIfNecessary(options);
                break;
            case USER_EXPORT:
                if (options.config == null)
                {
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
                break;
            default:
                break;
        }

        DependencyResolver resolver = getLogic().dependencyResolver();
        // The job factory is looked up from the logic's resolver on each call.
        ReportJobFactory reportJobFactory = resolver.getInstanceOf(ReportJobFactory.class);
        ReportJob job = reportJobFactory.createOneTimeDayBasedReport(options, getLogic().getServerBundle());
        
        // The processor's return value replaces job, so allowed actions are computed on the
        // processed job.
        job = reportProcessor.processReportJob(job, getAuditSession());
        
        ReportAllowedActions allowedActions = new ReportAllowedActions(job, getVisit());
        return new ReportJobAdto(job, allowedActions.asString());
    }
    
    /**
     * Parses the raw JSON config on its own. A missing or empty username passes. Otherwise the
     * user must be found, or a 400 is thrown with the reportInvalidUsername key and the name
     * given.
     */
    private void handleUserSummary(CreateReportOptionsAdto options)
    {
        Gson gson = MetadataGsonBuilder.createSimpleGson();
        UserSummaryReportConfigAdto config = gson.fromJson(options.config, UserSummaryReportConfigAdto.class);
        if (!StringUtil.isEmpty(config.username))
        {
            if (getLogic().userAndGroupLogic().findPssUser(config.username, true) == null)
            {
                throw new PssWebApplicationException(
                    Response.Status.BAD_REQUEST,
                    "reportInvalidUsername",
                    config.username);
            }
        }
    }

    /**
     * Adds an optional scheduled-report id to the generic subscription request; it is copied into
     * the job filter as is.
     */
    public static class ReportsSubscriptionAdto extends CreateSubscriptionRequestAdto
    {
        public Long scheduledReportId;
    }

    /**
     * Registers a report-job subscription on the feed named by feedId, limited by the optional
     * scheduled-report id, and returns the new subscription's id.
     */
    @POST
    @PssPermissionRequired(
        value = {
            PssPermission.REPORTS_VIEW,
            PssPermission.REPORTS_MANAGE,
            PssPermission.SCHEDULED_REPORTS_VIEW,
            PssPermission.SCHEDULED_REPORTS_MANAGE
        })
    @Path("subscribe")
    public CreateSubscriptionResponseAdto subscribe(ReportsSubscriptionAdto data)
    {
        if(data == null)
            throw noData();

        FeedController controller = getFeedController(data.feedId);
        ReportJobFilter filter = new ReportJobFilter();
        filter.setScheduledReportId(data.scheduledReportId);

        // The subscription is built through FeedLogicSubscription.create, which supplies the token
        // the constructor needs. The visit of this request is kept, so visibility checks use this
        // caller for the subscription's whole life.
        ReportsSubscription subscription = FeedLogicSubscription.create(
            token -> new ReportsSubscription(token, controller, filter, getVisit(), entityRepositoryFactory)
        );
        controller.addSubscription(subscription);

        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /**
     * Keeps one caller's view of report jobs up to date. Listener callbacks record additions,
     * changes and removals; createEvent drains them into one feed event. Callbacks are dropped
     * until the first createEvent has queried the full list.
     */
    static class ReportsSubscription
        extends FeedLogicSubscription
        implements PssServerListener.ReportListener
    {
        private final PssVisit visit;
        private final EntityRepositoryFactory entityRepositoryFactory;
        private final ReportJobFilter filter;

        /**
         * True only until the first createEvent, which sends the full list; nothing in this class
         * sets it back to true.
         */
        private boolean requireQuery;
        /**
         * Stays false until the first createEvent. Before then, change callbacks are ignored,
         * because the full query will pick up the current state.
         */
        private boolean captureDeltas;

        /**
         * Last status queued or sent for each visible job id. It is used to skip updates that
         * change nothing and to tell whether a job that has dropped out was ever shown.
         */
        private final HashMap<Long, ReportJobAdto> visibleTargets = new HashMap<>();
        /**
         * Ids to send as deleted in the next event.
         */
        private final HashSet<Long> deletedTargets = new HashSet<>();
        /**
         * Ids whose newest status in visibleTargets goes out in the next event. No id is ever in
         * this set and in deletedTargets at once, since each change moves the id out of the other
         * set.
         */
        private final HashSet<Long> updatedTargets = new HashSet<>();
        
        public ReportsSubscription(
            FeedLogicSubscription.CreateToken token,
            FeedController feed,
            ReportJobFilter filter,
            PssVisit visit,
            EntityRepositoryFactory entityRepositoryFactory)
        {
            super(token, feed);
            
            this.filter = filter;
            this.entityRepositoryFactory = entityRepositoryFactory;
            requireQuery = true;
            this.visit = visit;
        }

        /**
         * Synchronized with processChangedTarget, so no callback can change the sets while they
         * are being drained. Returns null when there are neither targets nor deletions to send.
         */
        @Override
        public synchronized FeedEventAdto createEvent()
        {
            LOG.trace("createEvent(); query:%s", requireQuery);

            List<ReportJobAdto> targets = new ArrayList<>();
            List<Long> deletedTargetIds = new ArrayList<>();

            // The first event carries the full list; later events only carry collected changes
            boolean query = requireQuery;
            requireQuery = false;
            // Capture is switched on inside the lock, so any callback waiting on it is recorded
            // against the state this query sets up.
            captureDeltas = true;

            if(query)
            {
                try (ReportRepository repo = entityRepositoryFactory.createReadOnly(ReportRepository.class))
                {
                    List<ReportJob> allTargets = repo.find();
                    processReportJobs(targets, allTargets);
                }
            }

            if(!updatedTargets.isEmpty())
            {
                // A job already in the full list would otherwise go out twice; its id is dropped
                // from updatedTargets so only the queried entry stays. For example, if the list
                // holds jobs 1 and 2 and updatedTargets holds 2 and 5, only 5 is appended.
                if(!targets.isEmpty())
                    removeDuplicates(targets);

                for(Long updatedTargetId : updatedTargets)
                {
                    // visibleTargets holds only the newest status, so several updates to one job
                    // between events go out as one entry.
                    targets.add(visibleTargets.get(updatedTargetId));
                }
                updatedTargets.clear();
            }

            if(!deletedTargets.isEmpty())
            {
                deletedTargetIds.addAll(deletedTargets);
                deletedTargets.clear();
            }

            if(targets.isEmpty() && deletedTargetIds.isEmpty())
                return null;

            // Changed jobs and deleted ids travel together in a single event.
            return new FeedEventAdto.Reports(targets, deletedTargetIds);
        }

        /**
         * Adds each job that matches the filter and is visible to the outgoing list, and records
         * it as the baseline in visibleTargets. Jobs that fail either test are not recorded at
         * all.
         */
        private void processReportJobs(List<ReportJobAdto> targets, List<ReportJob> allTargets)
        {
            for (ReportJob target : allTargets)
            {
                if (shouldProcessReportJob(target))
                {
                    ReportAllowedActions allowedActions = new ReportAllowedActions(target, visit);
                    if(!allowedActions.isVisible())
                        continue;

                    ReportJobAdto adto = new ReportJobAdto(target, allowedActions.asString());
                    targets.add(adto);

                    visibleTargets.put(target.getId(), adto);
                    deletedTargets.remove(target.getId());
                }
            }
        }
        
        /**
         * A job must match the subscription's filter, and audit-entry jobs also need
         * AUDIT_VIEW_ALL on the kept visit.
         */
        private boolean shouldProcessReportJob(ReportJob reportJob) {
            return filter.matches(reportJob) &&
            (reportJob.getType() != ReportType.AUDIT_ENTRIES || visit.hasPermission(PssPermission.AUDIT_VIEW_ALL));
        }
        
        private void removeDuplicates(List<ReportJobAdto> targets)
        {
            for(ReportJobAdto target : targets)
                updatedTargets.remove(target.id);
        }

        @Override
        public void reportJobUpdated(ReportJob report)
        {
            processChangedTarget(report, null, null);
        }

        @Override
        public void reportJobProgress(ReportJob report, Integer percent, String message)
        {
            processChangedTarget(report, percent, message);
        }

        @Override
        public void reportJobAdded(ReportJob report)
        {
            processChangedTarget(report, null, null);
        }

        /**
         * All four job callbacks go through processChangedTarget; only progress passes a
         * percentage and message, the others pass nulls. A deleted job is therefore sent as
         * removed only if it now fails the filter or visibility check.
         */
        @Override
        public void reportJobDeleted(ReportJob report)
        {
            processChangedTarget(report, null, null);    
        }
        
        /**
         * Scheduled report definitions are not part of this feed, so these three callbacks do
         * nothing.
         */
        @Override
        public void scheduledReportJobAdded(ScheduledReport job) { }

        @Override
        public void scheduledReportJobUpdated(ScheduledReport job) { }

        @Override
        public void scheduledReportJobDeleted(ScheduledReport job) { }

        /**
         * Rebuilds the job's status for this visit. If it is visible, it is queued as an update
         * when it differs from the last status. If it is not visible but was before, it is queued
         * as a deletion. A job never seen and still not visible produces nothing.
         */
        synchronized void processChangedTarget(ReportJob target, Integer percentComplete, String message)
        {
            if (captureDeltas)
            {
                Long identifier = target.getId();
                ReportJobAdto newStatus = null;
                if (shouldProcessReportJob(target))
                {
                    ReportAllowedActions allowedActions = new ReportAllowedActions(target, visit);
                    if(allowedActions.isVisible())
                        newStatus = ReportJobAdto.createStatus(target, percentComplete, message, allowedActions.asString());
                }

                if (newStatus != null)
                {
                    ReportJobAdto status = visibleTargets.get(identifier);
                    triggerNewStatusEvent(status, newStatus, identifier);
                }
                else if(visibleTargets.remove(identifier) != null)
                {
                    LOG.trace("Target removed; triggering event");

                    deletedTargets.add(identifier);
                    // The update queue is cleared for this id so a removed job cannot also be sent
                    // as changed.
                    updatedTargets.remove(identifier);
                    triggerEvent();
                }
            }
        }

        /**
         * A new status equal to the stored one, by ReportJobAdto.equals, triggers nothing, so
         * repeated identical progress callbacks don't flood the feed.
         */
        private void triggerNewStatusEvent(ReportJobAdto status, ReportJobAdto newStatus, Long identifier)
        {
            if (status == null || !status.equals(newStatus))
            {
                LOG.trace("Target status %s; triggering event %s", status == null ? "added" : "updated", newStatus);

                updatedTargets.add(identifier);
                deletedTargets.remove(identifier);
                visibleTargets.put(identifier, newStatus);

                triggerEvent();
            }
        }
        
    }
    
    /**
     * Needs AUDIT_VIEW_ALL, else a 403 is thrown before the config is even parsed. Each optional
     * reference in the config must then resolve, or a 400 is thrown with a message key and the
     * offending value.
     */
    private void validateAuditLogReportConfig(String jsonConfig)
    {
        if (!hasPermission(PssPermission.AUDIT_VIEW_ALL))
        {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        Gson gson = MetadataGsonBuilder.createSimpleGson();
        AuditEntryReportConfigAdto config = gson.fromJson(jsonConfig, AuditEntryReportConfigAdto.class);
        
        // The four repositories share one read-only context; try-with-resources closes them in
        // reverse order of opening.
        try(
            EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext sharedContextFactory = entityRepositoryFactory.toFactoryWithSharedReadOnlyContext();
            DeviceRepository deviceRepo = sharedContextFactory.create(DeviceRepository.class);
            IncidentRepository incidentRepo = sharedContextFactory.create(IncidentRepository.class);
            VideoFileRepository videoFileRepo = sharedContextFactory.create(VideoFileRepository.class);
            ExportJobRepository exportJobRepo = sharedContextFactory.create(ExportJobRepository.class);)
        {
            // Names are looked up one by one and their matches pooled. The check fails only when
            // no name matches at all, so one valid name among invalid ones passes.
            if ((config.deviceNames != null) && (!config.deviceNames.isEmpty()))
            {
                List<Device> devices = new ArrayList<>();
                for(String deviceName : config.deviceNames)
                {
                    devices.addAll(deviceRepo.findByDisplayId(deviceName));
                }
    
                if(devices.isEmpty())
                {
                    throw new PssWebApplicationException(
                        Response.Status.BAD_REQUEST,
                        "reportInvalidDeviceDid",
                        config.deviceNames);
                }
            }
            if (config.incidentId != null)
            {
                Incident incident = incidentRepo.get(config.incidentId);
                validateIncidentId(incident, config.incidentId);
            }
            if (!StringUtil.isEmpty(config.videoUrn))
            {
                VideoFile videoFile = videoFileRepo.getByUrn(config.videoUrn);
                validateVideoUrn(videoFile, config.videoUrn);
            }
            if (config.exportJobId != null)
            {
                ExportJob exportjob = exportJobRepo.findWithJoins(config.exportJobId);
                validateExportJob(exportjob, config.exportJobId);
            }
            // Event-type names are checked in the config's language code, before
            // addLanguageCodeIfNecessary rewrites it.
            if(config.eventTypes != null)
            {
                throwExceptionIfInvalidEventTypeNameGiven(config);
            }
            // The digest text is turned into bytes and wrapped as a SHA-256 digest only as a
            // check; the object is thrown away. A failure here shows up as an Error, which is
            // caught and turned into a 400 carrying the text given.
            if (!StringUtil.isEmpty(config.videoDigest))
            {
                try
                {
                    new Digest(Digest.DigestType.SHA_256, DigestController.toByteArray(config.videoDigest));
                }
                catch (Error e)
                {
                    throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "reportInvalidVideoDigest", config.videoDigest);
                }
            }
        }
    }
    
    /**
     * A null file means the URN matched no video file.
     */
    private void validateVideoUrn(VideoFile videoFile, String videoUrn)
    {
        if (videoFile == null) 
        {
            throw new PssWebApplicationException(
                Response.Status.BAD_REQUEST, 
                "reportInvalidVideoUrn",
                videoUrn);
        }
    }
    
    /**
     * A null incident means no incident has the given id.
     */
    private void validateIncidentId(Incident incident, Long incidentId)
    {
        if (incident == null)
        {
            throw new PssWebApplicationException(
                Response.Status.BAD_REQUEST, 
                "reportInvalidIncidentId",
                incidentId);
        }
    }
    
    /**
     * A null job means findWithJoins found no export job with that id.
     */
    private void validateExportJob(ExportJob exportJob, Long exportJobId)
    {
        if (exportJob == null)
        {
            throw new PssWebApplicationException(
                Response.Status.BAD_REQUEST, 
                "reportInvalidExportJobId",
                exportJobId);
        }
    }
    
    /**
     * Each name is matched against translated event-type names in the normalized language. The
     * first unknown name fails with a 400 that carries no value.
     */
    private void throwExceptionIfInvalidEventTypeNameGiven(AuditEntryReportConfigAdto config)
    {
        for (String eventTypeName : config.eventTypes)
        {
            AuditEntry.EventType eventType = EventTypeUtil.getEventTypeForTranslatedEventTypeName(
                normalizeLanguageCode(config.languageCode), eventTypeName);

            if (eventType == null)
            {
                throw new PssWebApplicationException(
                    Response.Status.BAD_REQUEST,
                    "reportInvalidEventType");
            }
        }
    }

    /**
     * Rewrites the raw JSON config so it always holds a normalized languageCode. A primitive value
     * is replaced only when normalizing changes it; a missing or non-primitive value gets the
     * normalization of null.
     */
    private void addLanguageCodeIfNecessary(CreateReportOptionsAdto options)
    {
        final String languageCodeNodeName = "languageCode";
        Gson gson = MetadataGsonBuilder.createSimpleGsonWithNulls();
        JsonObject json = gson.fromJson(options.config, JsonObject.class);
        
        // A JSON null is not a primitive, so an explicit null languageCode falls to the else
        // branch and gets the default.
        if (json.has(languageCodeNodeName) && json.get(languageCodeNodeName).isJsonPrimitive())
        {
            String givenLanguageCode = json.get(languageCodeNodeName).getAsString();
            String localeCode = normalizeLanguageCode(givenLanguageCode);

            // The config is written back only when normalizing changes the code, so a code already
            // in normal form leaves the JSON text as sent.
            if (!StringUtil.areEqual(givenLanguageCode, localeCode))
            {
                json.addProperty(languageCodeNodeName, localeCode);
                options.config = gson.toJson(json);            
            }
        }
        else
        {
            json.addProperty(languageCodeNodeName, normalizeLanguageCode(null));
            options.config = gson.toJson(json);            
        }
    }
}
