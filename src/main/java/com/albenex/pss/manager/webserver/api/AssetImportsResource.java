/*
 * Handles the three-step asset import run by the client, and the live list of import jobs.
 * createImport checks the profile, creates an import temp directory when files are announced, and
 * stores an AssetImportUploadSession. upload writes each announced multipart file into that
 * directory and records it in the session. startImport removes the session, requires every
 * announced file, runs the job through importLogic and releases the temp directory. The session id
 * returned by createImport ties these calls together, so they must come in that order. subscribe
 * adds an AssetImportJobSubscription to a feed controller; it queries the jobs once and afterwards
 * sends only the changes reported through the import listener callbacks.
 */
package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.AssetImportEndResponseAdto;
import com.albenex.pss.importer.AssetImportRequestAdto;
import com.albenex.pss.importer.AssetImportResponseAdto;
import com.albenex.pss.importer.AssetImportUploadRequestAdto;
import com.albenex.pss.importer.AssetImportUploadResponseAdto;
import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.Consumes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.ImportAllowedActions;
import com.albenex.pss.manager.model.ImportJobFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.ImportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

/**
 * Asset imports (/api/imports): the list of import jobs as a live subscription, and each job
 * through {@link AssetImportResource}. Also the shared "bad import request" answer of the import
 * validators.
 */
@Controller
@Path("/imports")
@PssPermissionRequired({PssPermission.ASSET_IMPORT_MANAGE_ALL, PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED,
        PssPermission.ASSET_IMPORT_MANAGE_OWN, PssPermission.ASSET_IMPORT})
public class AssetImportsResource extends PssRootResource {

    /** Request to subscribe to import jobs. */
    public static class AssetImportSubscriptionAdto {
        /**
         * Names the feed controller the subscription is added to.
         */
        public String feedId;
        /**
         * Null means 100 jobs per query; see the subscription constructor.
         */
        public Integer pageSize;
        /** only the caller's own jobs */
        public boolean owned;
        /** also the jobs of users the caller supervises */
        public boolean supervised;
    }

    /** A 400 answer whose body is the reason, for a request to import that cannot be done. */
    public static WebApplicationException badImportRequest(String reason) {
        // The reason goes out as plain text, so the client can show it as it is.
        return new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .entity(reason).type(MediaType.TEXT_PLAIN_TYPE).build());
    }

    private static final Log LOG = Log.makeLog();

    /**
     * Sets up an import for importer/AssetImporter: the profile by name and, when the files are
     * uploaded, the part names of the files that will follow (POST upload), which go into a new
     * import temp directory. Without files the import reads the server folder named by importDir,
     * or else the profile's own monitored folder.
     * The answer's id names the import in upload and start.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @PssPermissionRequired(PssPermission.ASSET_IMPORT)
    public AssetImportResponseAdto createImport(AssetImportRequestAdto request) {
        // Without the optional asset import feature, every setup request answers 403 before the
        // body is looked at.
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        }
        if (request == null || StringUtil.isEmpty(request.profileName)) {
            throw noData();
        }
        ImportProfile profile;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // The profile is matched by exact, case-sensitive name among all profiles; if two
            // profiles share a name, the first in name order wins.
            profile = ctxt.db.importProfiles.findAllSortedByName().stream()
                    .filter(p -> request.profileName.equals(p.getName())).findFirst().orElse(null);
        }
        if (profile == null) {
            throw badImportRequest("Unknown import profile: " + request.profileName);
        }
        ImportTemp importTemp = null;
        // A null files list means a direct import. An empty list is refused, because an upload was
        // announced but no file would follow.
        if (request.files != null) {
            if (request.files.isEmpty()) {
                throw badImportRequest("No files to import");
            }
            try {
                // A UiBundle error while creating the temp directory answers 400, with the
                // resource key as the text.
                importTemp = getLogic().importLogic().createImportTempForImportFiles(request.files.size(), 0, true);
            } catch (UiBundle.Exception e) {
                throw badImportRequest(String.valueOf(e.getResourceKey()));
            }
        } else if (StringUtil.isEmpty(request.importDir) && (profile.getProfile() == null || StringUtil.isEmpty(profile.getProfile().monitorPath))) {
            throw badImportRequest("The import profile has no folder to import from");
        }
        // The owner is captured now from the caller's visit, and startImport runs the job under
        // this owner.
        AssetImportUploadSession session = new AssetImportUploadSession(profile, getVisit().getDefaultObjectOwner(),
                importTemp, request.files);
        session.importDir = request.importDir;
        // Adding a session also drops sessions older than a day and releases their temp
        // directories through cleanupTempStorage.
        AssetImportUploadSession.add(session, getLogic().importLogic()::cleanupTempStorage);
        return new AssetImportResponseAdto(session.id);
    }

    /**
     * One uploaded file of an import: the "import" part names the import (and the files' times of
     * last change), the other part is the file under its announced part name. Each file is kept
     * in its own folder of the temp directory, under its own file name.
     */
    @POST
    @Path("upload")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @PssPermissionRequired(PssPermission.ASSET_IMPORT)
    public AssetImportUploadResponseAdto upload(MultipartBody body) {
        // The request part is found by its name "import"; a body without it answers 400.
        Attachment requestPart = body == null ? null : body.getAttachment("import");
        if (requestPart == null) {
            throw badImportRequest("No import part");
        }
        AssetImportUploadRequestAdto request;
        try (InputStream in = requestPart.getObject(InputStream.class)) {
            // The part is read whole as UTF-8 JSON; any read or parse error answers 400
            // "Unreadable import part".
            request = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), AssetImportUploadRequestAdto.class);
        } catch (IOException | RuntimeException e) {
            throw badImportRequest("Unreadable import part");
        }
        AssetImportUploadSession session = request == null ? null : AssetImportUploadSession.get(request.id);
        // A direct-import session has no temp directory, so uploading to it is refused the same
        // way as an unknown id.
        if (session == null || !session.isUpload()) {
            throw badImportRequest("Unknown import");
        }
        for (Attachment part : body.getAllAttachments()) {
            String partName = part.getContentDisposition() == null ? null : part.getContentDisposition().getParameter("name");
            // Parts without a name, and the import part itself, are skipped.
            if (partName == null || part == requestPart) {
                continue;
            }
            // The first part that was not announced in createImport stops the request with FAILED.
            // Parts before it in the body are already stored and counted as received.
            if (!session.expectedFiles.contains(partName)) {
                return new AssetImportUploadResponseAdto(ImportJob.ImportJobState.FAILED, "Unexpected file " + partName);
            }
            String fileName = part.getContentDisposition().getFilename();
            // Only the last path element of the client's file name is kept, so "a/b/c.mp4" is
            // stored as "c.mp4"; with no file name, the part name is used.
            fileName = StringUtil.isEmpty(fileName) ? partName : java.nio.file.Path.of(fileName).getFileName().toString();
            // The folder name is the part name with every character other than letters, digits,
            // dot, underscore and hyphen turned into "_", and a bare "." or ".." turned into "_".
            // For example, "cam 1/day" becomes "cam_1_day".
            java.nio.file.Path dir = session.importTemp.getTempPath().resolve(partName.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.\\.?$", "_"));
            java.nio.file.Path target = dir.resolve(fileName);
            try (InputStream in = part.getObject(InputStream.class)) {
                Files.createDirectories(dir);
                // Uploading the same part again overwrites the earlier file.
                Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // Times come from lastModifiedMap, keyed by part name, in epoch milliseconds; a
                // part missing from the map keeps the time it was written.
                Long lastModified = request.lastModifiedMap == null ? null : request.lastModifiedMap.get(partName);
                if (lastModified != null) {
                    Files.setLastModifiedTime(target, FileTime.fromMillis(lastModified));
                }
            } catch (IOException e) {
                LOG.error(e, "Import %s: cannot store uploaded file %s", session.id, fileName);
                // A storage failure stops at this file with FAILED. Later parts in the body are
                // not read, and the session stays, so the file can be sent again.
                return new AssetImportUploadResponseAdto(ImportJob.ImportJobState.FAILED, "Cannot store " + fileName);
            }
            // A part is counted as received only after its file and time have been written.
            session.receivedFiles.add(partName);
        }
        // QUEUED means every part of this request was stored, not that all announced files have
        // arrived.
        return new AssetImportUploadResponseAdto(ImportJob.ImportJobState.QUEUED, null);
    }

    /**
     * Runs the import set up before, once all its files arrived, and answers when it has ended:
     * 201 when it completed, 200 (with the state and reason) when it did not. The temp directory
     * of uploaded files is released afterwards.
     */
    @POST
    @Path("start")
    @Consumes(MediaType.APPLICATION_JSON)
    @PssPermissionRequired(PssPermission.ASSET_IMPORT)
    public Response startImport(AssetImportUploadRequestAdto request) {
        // The session is removed on entry, so start works once per id. A second call, or a call
        // after a failed check below, answers "Unknown import".
        AssetImportUploadSession session = request == null ? null : AssetImportUploadSession.remove(request.id);
        if (session == null) {
            throw badImportRequest("Unknown import");
        }
        try {
            // The check sits inside the try, so a missing file also releases the temp directory
            // through the finally block.
            if (session.isUpload() && !session.allFilesReceived()) {
                throw badImportRequest("Not all files of the import were uploaded");
            }
            // The source is the upload temp path, else the client's importDir, else the profile's
            // monitorPath, which createImport already checked exists.
            String source = session.isUpload() ? session.importTemp.getTempPath().toString()
                    : !StringUtil.isEmpty(session.importDir) ? session.importDir : session.profile.getProfile().monitorPath;
            AssetImportEndResponseAdto response;
            try {
                // A UiBundle error becomes a FAILED answer with its resource key as the reason,
                // not an HTTP error.
                ImportJob job = getLogic().importLogic().createImportJob(source, session.owner, session.profile,
                        ImportManager.ImportState.INIT, null, getAuditSession(), false);
                response = new AssetImportEndResponseAdto(job);
            } catch (UiBundle.Exception e) {
                response = new AssetImportEndResponseAdto();
                response.state = ImportJob.ImportJobState.FAILED;
                response.reason = String.valueOf(e.getResourceKey());
            }
            // Only COMPLETED gives 201. Every other state, including FAILED from the catch above,
            // gives 200, with the state and reason in the body.
            int status = response.state == ImportJob.ImportJobState.COMPLETED ? Response.Status.CREATED.getStatusCode()
                    : Response.Status.OK.getStatusCode();
            return Response.status(status).entity(response).type(MediaType.APPLICATION_JSON_TYPE).build();
        } finally {
            // Runs on every exit after the session was removed, including the 400 for missing
            // files and any exception from the job.
            if (session.isUpload()) {
                getLogic().importLogic().cleanupTempStorage(session.importTemp);
            }
        }
    }

    // Each request under /imports/{id} goes to a new AssetImportResource, built with this resource
    // and the job id.
    @Path("{id}")
    public AssetImportResource getImport(@PathParam("id") long id) {
        return new AssetImportResource(this, id);
    }

    @POST
    @Path("subscribe")
    @Hidden
    public CreateSubscriptionResponseAdto subscribe(AssetImportSubscriptionAdto data) {
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        }
        if (data == null) {
            throw noData();
        }
        FeedController controller = getFeedController(data.feedId);
        ImportJobFilter filter = new ImportJobFilter();
        // The filter's visibility is set from the owned and supervised flags and the caller's
        // visit.
        filter.setVisibility(true, data.owned, data.supervised, getVisit());
        // detailed and frozen are both false, so events carry job lists, and jobs that come to
        // match later are added to them.
        AssetImportJobSubscription subscription = FeedLogicSubscription.create(token ->
                new AssetImportJobSubscription(token, controller, filter, getLogic(), getVisit(), false, false, data.pageSize));
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /**
     * Sends the jobs matching the filter once, then only the jobs added, changed or removed since
     * the previous event. With frozen set, jobs that come to match later are not added.
     */
    static class AssetImportJobSubscription extends FeedLogicSubscription implements PssServerListener.ImportListener {
        private final ImportJobFilter filter;
        private final Logic logic;
        private final PssVisit visit;
        private final boolean detailed;
        private final boolean frozen;
        private final int pageSize;

        /**
         * True until the first createEvent, so only the first event runs the full query.
         */
        private boolean requireQuery = true;
        /**
         * Stays false until the first createEvent, so listener callbacks before it are ignored;
         * the query will include those jobs anyway.
         */
        private boolean captureDeltas;
        /**
         * Ids of the jobs the client currently holds; removals are sent only for these.
         */
        private final HashSet<Long> visibleJobs = new HashSet<>();
        private final HashSet<Long> removedJobs = new HashSet<>();
        /**
         * Latest version of each job changed since the last event; a later change replaces an
         * earlier one.
         */
        private final HashMap<Long, ImportJob> modifiedJobs = new HashMap<>();

        AssetImportJobSubscription(CreateToken token, FeedController feed, ImportJobFilter filter, Logic logic, PssVisit visit,
                                   boolean detailed, boolean frozen, Integer pageSize) {
            super(token, feed);
            this.filter = filter;
            this.logic = logic;
            this.visit = visit;
            this.detailed = detailed;
            this.frozen = frozen;
            this.pageSize = pageSize != null ? pageSize : 100;
        }

        @Override
        public FeedEventAdto createEvent() {
            // The flags are switched under the lock before the query runs, so changes made during
            // the query are captured as deltas and merged below.
            boolean query;
            synchronized (this) {
                query = requireQuery;
                requireQuery = false;
                captureDeltas = true;
            }
            List<ImportJob> jobs = new ArrayList<>();
            List<Long> removedIds = new ArrayList<>();
            Integer totalCount = null;
            if (query) {
                // The query runs outside the lock, so listener callbacks are not blocked while it
                // runs.
                PagedSearchResults<ImportJob> result = logic.importLogic().findImportJobs(filter, pageSize);
                jobs.addAll(result.getResults());
                totalCount = result.getTotalResultCount();
            }
            synchronized (this) {
                // Queried jobs become visible, and any removal pending for them is cancelled. A
                // newer version captured during the query replaces the queried job in place.
                for (ImportJob job : jobs) {
                    visibleJobs.add(job.getId());
                    removedJobs.remove(job.getId());
                    ImportJob newer = modifiedJobs.remove(job.getId());
                    if (newer != null) {
                        jobs.set(jobs.indexOf(job), newer);
                    }
                }
                // Captured changes to jobs that were not in the query result are added after the
                // queried ones.
                jobs.addAll(modifiedJobs.values());
                modifiedJobs.clear();
                removedIds.addAll(removedJobs);
                removedJobs.clear();
            }
            // A detailed event carries only the first job; removals are not sent in this form.
            if (detailed) {
                return jobs.isEmpty() ? null : new FeedEventAdto.DetailedImport(toAdto(jobs.get(0)));
            }
            // With nothing added, changed or removed, no event is built.
            if (jobs.isEmpty() && removedIds.isEmpty()) {
                return null;
            }
            List<ImportAdto> adtos = new ArrayList<>();
            for (ImportJob job : jobs) {
                adtos.add(toAdto(job));
            }
            // totalCount is non-null only in the event that ran the query.
            return new FeedEventAdto.ImportList(adtos, removedIds, totalCount);
        }

        private ImportAdto toAdto(ImportJob job) {
            return new ImportAdto(job, new ImportAllowedActions(job, visit).asString(), detailed);
        }

        @Override
        public void importJobAdded(ImportJob job) {
            // Added and changed jobs go through the same check against the filter.
            jobUpdated(job);
        }

        @Override
        public void importJobUpdated(ImportJob job) {
            jobUpdated(job);
        }

        @Override
        public void importJobDeleted(ImportJob job) {
            synchronized (this) {
                // Only a job the client has seen is reported as removed; deletions of unseen jobs,
                // or before the first event, are dropped.
                if (captureDeltas && visibleJobs.remove(job.getId())) {
                    modifiedJobs.remove(job.getId());
                    removedJobs.add(job.getId());
                    triggerEvent();
                }
            }
        }

        /**
         * Synchronized on the subscription, the same lock createEvent uses, so the delta sets
         * never change halfway through merging.
         */
        private synchronized void jobUpdated(ImportJob job) {
            if (!captureDeltas) {
                return;
            }
            boolean visible = visibleJobs.contains(job.getId());
            // A matching job is sent if the client already has it, or if the subscription is not
            // frozen. When frozen, a newly matching job is ignored.
            if (filter.matches(job) && (visible || !frozen)) {
                visibleJobs.add(job.getId());
                modifiedJobs.put(job.getId(), job);
                removedJobs.remove(job.getId());
                triggerEvent();
            } else if (visible) {
                visibleJobs.remove(job.getId());
                modifiedJobs.remove(job.getId());
                removedJobs.add(job.getId());
                triggerEvent();
            }
        }
    }
}
