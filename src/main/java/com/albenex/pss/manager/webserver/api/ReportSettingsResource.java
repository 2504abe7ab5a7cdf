/*
 * Serves the report settings API: reading and saving report settings, listing custom report
 * schedules, downloading posted schedule JSON as a file, and importing schedules. The class-level
 * annotation requires REPORTS_SETTINGS_VIEW for every call, and each writing endpoint also
 * requires REPORTS_SETTINGS_EDIT. Reads fetch data in a read-only Hibernate context that closes
 * before the DTO is built. Saving validates first, changes settings under a lock, then returns a
 * fresh read. Import validates all dates, merges schedules by name in one writable context,
 * commits, and then asks the report job scheduler to check for pending jobs.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.report.ReportJobScheduler;
import com.albenex.pss.manager.logic.report.action.ScheduledReportUpdater;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.webserver.api.dto.CustomReportScheduleAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleImportResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleImportResponseScheduleAdto;
import com.albenex.pss.manager.webserver.api.dto.ReportSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.ScheduleDateAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@PssPermissionRequired(PssPermission.REPORTS_SETTINGS_VIEW)
public class ReportSettingsResource extends PssSubResource {
    
    /**
     * Used only by import, to recompute the next period end of scheduled reports whose custom
     * schedule is replaced; results are collected in the import response.
     */
    private final ScheduledReportUpdater scheduledReportUpdater;

    public ReportSettingsResource(PssResourceContext resourceContext, ScheduledReportUpdater scheduledReportUpdater) {
        super(resourceContext);
        this.scheduledReportUpdater = scheduledReportUpdater;
    }

    @GET
    @Path("customreport")
    public CustomReportScheduleAdto getCustomReportSchedule() {
        List<CustomReportSchedule> reportSchedules;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            reportSchedules = ctxt.db.customReportSchedules.findAll();
        }
        return new CustomReportScheduleAdto(reportSchedules);
    }

    @GET
    public ReportSettingsAdto getReportsConfig() {
        List<CustomReportSchedule> reportSchedules;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            reportSchedules = ctxt.db.customReportSchedules.findAll();
        }
        // The read-only flag is true when the caller lacks REPORTS_SETTINGS_EDIT, so a view-only
        // user gets the same data marked as not editable.
        return new ReportSettingsAdto(getLogic().getSettings().get(), !hasPermission(PssPermission.REPORTS_SETTINGS_EDIT), reportSchedules);
    }

    @POST
    @PssPermissionRequired(PssPermission.REPORTS_SETTINGS_EDIT)
    public ReportSettingsAdto saveReportsConfig(ReportSettingsAdto adto) {
        // Validation runs before the settings lock is taken, so an invalid request gets a 400 with
        // the plain-text message and the settings are left unchanged.
        String validationFailure = validateReportsConfig(adto);
        if (validationFailure != null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(validationFailure).build());
        }
        // The change is made on the copy from getNew() and stored through updateSettings with the
        // audit session; try-with-resources releases the lock even if the update throws.
        try (SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            Settings set = lockedSettings.getNew();
            set.updateReportSettings(adto.reportsAutoDeleteMinAge, adto.scheduledReportTime, adto.pdfAuditLogOrganizationName, adto.reportsDownloadAsZip, adto.reportsDownloadAsCsv);
            getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
        }
        // Re-reads the settings, so the response shows what was stored rather than echoing the
        // request.
        return getReportsConfig();
    }
    
    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("export")
    @PssPermissionRequired(PssPermission.REPORTS_SETTINGS_EDIT)
    public Response export(@FormParam("data") String data) {
        // A new SimpleDateFormat is created on each call because that class is not thread-safe.
        // The pattern puts the time before the date, giving names like
        // custom-schedules-HHmmss-ddMMyyyy.json.
        DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
        Date date = new Date();
        
        String fileName = "custom-schedules-" + dateFormat.format(date) + ".json";
        
        // The posted data string is sent back as the file body without being parsed here.
        return createFileDownloadResponse(data, fileName, AuditTemplateType.CUSTOM_REPORT_SCHEDULE_EXPORTED);
    }
    
    @PUT
    @Path("import")
    @PssPermissionRequired(PssPermission.REPORTS_SETTINGS_EDIT)
    public CustomScheduleImportResponseAdto importSchedules(List<CustomScheduleAdto> adtos) {
        // Every date of every entry is checked before any database access, so one bad entry
        // rejects the whole import with a 400 and nothing is changed.
        adtos.forEach(adto -> adto.scheduleDates.forEach(scheduleDate -> validateScheduledDate(adto.name, scheduleDate)));
        
        CustomScheduleImportResponseAdto response = new CustomScheduleImportResponseAdto();
        
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {           
            // Starts as a copy of all imported entries; each entry whose name matches an existing
            // schedule is removed, and the rest are saved as new schedules after the loop.
            List<CustomScheduleAdto> newAdtos = new ArrayList<>(adtos);
            
            List<CustomReportSchedule> currentSchedules = ctxt.db.customReportSchedules.findAll();
            for (CustomReportSchedule customSchedule : currentSchedules) {
                CustomScheduleAdto matchingAdto = null;
                
                // There is no break, so if two imported entries share an existing schedule's name,
                // each is applied in turn, the last one's configuration wins, and both are removed
                // from newAdtos.
                for (CustomScheduleAdto adto : adtos) {
                    if (StringUtil.areEqual(customSchedule.getName(), adto.name)) {
                        List<ScheduledReport> affectedSchedules = ctxt.db.scheduledReports.findAllByCustomSchedule(customSchedule);
                        CustomReportSchedule newCustomReportSchedule = new CustomReportSchedule();
                        newCustomReportSchedule.updateFromAdto(adto);
                        // Affected reports are recomputed against a detached schedule built from
                        // the import. Only its configuration is then copied onto the existing
                        // entity, which keeps its identity for the reports that reference it.
                        // Clearing the deletion timestamp revives a schedule that was soft-deleted
                        // earlier.
                        scheduledReportUpdater.updateScheduleReportNextPeriodEnd(affectedSchedules, newCustomReportSchedule, response);
                        customSchedule.setCustomReportConfiguration(newCustomReportSchedule.getCustomReportConfiguration());
                        customSchedule.setDeletionTimestamp(null);
                        
                        newAdtos.remove(adto);
                        matchingAdto = adto;
                    }
                }
                
                // An existing schedule with no imported entry of the same name is soft-deleted by
                // setting a deletion timestamp, unless reports still use it.
                if (matchingAdto == null) {
                    List<ScheduledReport> affectedSchedules = ctxt.db.scheduledReports.findAllByCustomSchedule(customSchedule);
                    // Schedules still used by scheduled reports are kept and reported back instead of deleted
                    if (!affectedSchedules.isEmpty()) {
                        // Adds each kept schedule's name to the deleted list at most once.
                        if (response.deleted.stream().noneMatch(x -> StringUtil.areEqual(x.name, customSchedule.getName()))) {
                            response.deleted.add(new CustomScheduleImportResponseScheduleAdto(customSchedule.getName()));
                        }
                        continue;
                    }
                    customSchedule.setDeletionTimestamp(DateUtil.getNow());
                }
            }
            
            // Existing schedules are saved with their changed configuration or timestamp, and
            // unmatched imported entries become new rows, all in one commit.
            ctxt.db.customReportSchedules.saveOrUpdateAll(currentSchedules);
            ctxt.db.customReportSchedules.saveOrUpdateAll(convertScheduleAdtoList(newAdtos));
            
            ctxt.commit();
        }
        // Runs after the context is closed, once the import is committed.
        ReportJobScheduler reportScheduler = dependencyResolver().getInstanceOf(ReportJobScheduler.class);
        reportScheduler.checkForPendingScheduledJobs();

        return response;
    }
    
    /**
     * Months must be 1 to 12, and days must be between 1 and the month's last day in a leap year.
     * For example, startMonth 2 with startDay 30 fails because the last day is 29. The first
     * failing check throws with the schedule's name in the message.
     */
    private static void validateScheduledDate(String name, ScheduleDateAdto datePair) {
        if (datePair.startMonth < 1 || datePair.startMonth > 12) {
            throw badRequest("A start month of " + name + " is invalid");
        }
        if (datePair.endMonth < 1 || datePair.endMonth > 12) {
            throw badRequest("An end month of " + name + " is invalid");
        }
        // Days are checked against a leap year so that 29 February is accepted
        int lastDayOfStartMonth = DateUtil.getLastDayOfMonth(datePair.startMonth, DateUtil.LEAP_YEAR);
        if (datePair.startDay < 1 || datePair.startDay > lastDayOfStartMonth) {
            throw badRequest("A start day of " + name + " is invalid");
        }
        int lastDayOfEndMonth = DateUtil.getLastDayOfMonth(datePair.endMonth, DateUtil.LEAP_YEAR);
        if (datePair.endDay < 1 || datePair.endDay > lastDayOfEndMonth) {
            throw badRequest("An end day of " + name + " is invalid");
        }
    }

    /**
     * Builds a fresh entity from each entry, in input order.
     */
    private static List<CustomReportSchedule> convertScheduleAdtoList(List<CustomScheduleAdto> adtoSchedules) {
        List<CustomReportSchedule> customSchedules = new ArrayList<>();
        adtoSchedules.forEach(schedule -> {
            CustomReportSchedule newSchedule = new CustomReportSchedule();
            newSchedule.updateFromAdto(schedule);
            customSchedules.add(newSchedule);
        });
        return customSchedules;
    }
    
    /**
     * Returns a message for a 400 response, or null when the request is valid; a minimum age of 0
     * is accepted.
     */
    private String validateReportsConfig(ReportSettingsAdto adto) {
        if (adto.reportsAutoDeleteMinAge < 0) {
            return "reportsAutoDeleteMinAge must be >= 0";
        }
        return null;
    }
}
