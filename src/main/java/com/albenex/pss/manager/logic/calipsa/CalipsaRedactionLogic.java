/*
 * Turns the stored AI redaction settings, each value falling back to the init settings when empty,
 * into requests on one HTTP client, and keeps each incident clip's redaction state in the database
 * in step with the service. Most stored changes go through updateProject, which changes the
 * project in its own transaction and then tells the listeners. The poller feeds the service's
 * state back through updateAnalysis and updateExport, and the progress of running work is kept
 * only in memory, by local project id. Requests fail at once until initialise has built the
 * client, and again after shutdown drops it. Web sessions get tokens in a weak map, so an entry
 * can go once its visit object is no longer held elsewhere.
 */
package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.calipsa.model.AnalysisUpdate;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaProject;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaVisit;
import com.albenex.pss.manager.logic.calipsa.model.ExportUpdate;
import com.albenex.pss.manager.logic.calipsa.polling.CalipsaStatusPoller;
import com.albenex.pss.manager.model.AiRedactionSettings;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectFilter;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;

/**
 * AI redaction through the Calipsa service: the server keeps a {@link RedactionProject} for each
 * incident clip sent for redaction, creates and deletes the matching project on the service,
 * follows its analysis and renders (with {@link CalipsaStatusPoller}), gives the web pages the
 * project URL with a per-session token, and keeps the links between original, composed and
 * rendered clips of an incident.
 * <p>
 * This class uses plain JSON resources below the configured base URL: {@code POST projects}
 * (name, group, tenant, clip id, duration) answering a project, {@code GET projects/{id}},
 * {@code DELETE projects/{id}},
 * {@code POST projects/{id}/cancel-analysis}, {@code POST projects/{id}/cancel-render},
 * {@code GET projects/{id}/exports} and {@code DELETE projects/{id}/exports/{exportId}}, with the
 * API key and tenant in the {@code X-Api-Key} and {@code X-Tenant-Id} headers. Uploading the clip's
 * video and fetching a rendered video are not done here.
 */
public class CalipsaRedactionLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();
    /**
     * One Gson instance parses every answer from the service; its X pattern reads dates with
     * milliseconds and a zone offset such as Z or +01.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").create();
    /** how long a web session's access to the Calipsa pages lasts */
    private static final Duration VISIT_LIFETIME = Duration.ofHours(8);
    /** rough analysis speed used for estimates: this many ms of work per second of video */
    private static final double ESTIMATE_MS_PER_VIDEO_SECOND = 1500.0;

    /**
     * How clips of an incident are related through redaction: the original clip, the composition
     * made from it for the service and the rendered (redacted) clip. Any may be null.
     */
    public record ClipToRenderMapping(IncidentVideoClip original, IncidentVideoClip composed, IncidentVideoClip rendered) {
    }

    /** keyed by the web session's visit object, which lives as long as the session */
    private final Map<PssVisit, CalipsaVisit> visits = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    /**
     * Progress by local project id, held only in memory: updateAnalysis and updateExport put it
     * while work runs, and finishing, cancelling or deleting a project removes it, so after a
     * restart nothing is known until the next poll.
     */
    private final Map<Long, Integer> activeProgress = new ConcurrentHashMap<>();
    /**
     * Single daemon thread, created on the first initialise and handed to the HTTP client;
     * shutdown stops it and sets the field back to null.
     */
    private ScheduledExecutorService executor;
    /**
     * Null before initialise and after shutdown; request reads it once and fails every call while
     * it is null.
     */
    private CalipsaHttpClient client;
    /**
     * Made once by startPolling and dropped by shutdown, so a second startPolling call does not
     * start a second poller.
     */
    private CalipsaStatusPoller poller;

    /**
     * Protected constructor; the static create method is the factory the rest of the program
     * calls.
     */
    protected CalipsaRedactionLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public static CalipsaRedactionLogic create(Logic logic, PssServerListenerSet listeners) {
        return new CalipsaRedactionLogic(logic, listeners);
    }

    /**
     * Falls back to the default settings when none are stored, so the helpers below never have to
     * check for null here.
     */
    private AiRedactionSettings settings() {
        AiRedactionSettings s = getSettings().get().getAiRedactionSettings();
        return s != null ? s : AiRedactionSettings.getDefault();
    }

    /**
     * Stored setting first, then the init settings; null when both are empty. A trailing slash is
     * added so relative paths land below the base: a base of x/api becomes x/api/, and projects/7
     * then resolves to x/api/projects/7.
     */
    private String baseUrl() {
        String url = settings().baseUrlCalipsaService;
        if (StringUtil.isEmpty(url)) {
            url = getInitSettings().getCalipsaRedactionConfigurationBaseUrl();
        }
        return StringUtil.isEmpty(url) ? null : (url.endsWith("/") ? url : url + "/");
    }

    /**
     * This method, tenantId and projectGroup follow the same rule: the stored value wins unless it
     * is empty, and the init settings value, which may itself be empty, is used otherwise.
     */
    private String apiKey() {
        String key = settings().apiKey;
        return StringUtil.isEmpty(key) ? getInitSettings().getCalipsaRedactionConfigurationApiKey() : key;
    }

    private String tenantId() {
        String t = settings().tenantId;
        return StringUtil.isEmpty(t) ? getInitSettings().getCalipsaRedactionConfigurationTenantId() : t;
    }

    private String projectGroup() {
        String g = settings().projectGroupName;
        return StringUtil.isEmpty(g) ? getInitSettings().getCalipsaRedactionConfigurationProjectGroup() : g;
    }

    /** True when AI redaction is enabled and the service's address and key are known. */
    public boolean isConfigured() {
        // The tenant id is not checked here, so a configured service may still be called without a
        // tenant.
        return settings().aiRedactionEnabled && baseUrl() != null && StringUtil.isNotEmpty(apiKey());
    }

    /**
     * Synchronized with startPolling and shutdown. The executor is made only once, but the client
     * is rebuilt on every call, so calling this again picks up a changed base URL for new
     * requests.
     */
    public synchronized void initialise() {
        if (executor == null) {
            // A daemon thread does not keep the JVM running at exit.
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "calipsa-client");
                t.setDaemon(true);
                return t;
            });
        }
        // The client is built even when baseUrl() is null; isConfigured() in request() stops any
        // call from using it then.
        client = new CalipsaHttpClient(baseUrl(), executor);
        LOG.info("AI redaction service at %s", baseUrl());
    }

    /**
     * Lazily initialises the client when it is missing, so this also works as the first call after
     * a shutdown.
     */
    public synchronized void startPolling() {
        if (client == null) {
            initialise();
        }
        if (poller == null) {
            poller = new CalipsaStatusPoller(this);
            poller.initPoll();
            poller.startPolling();
        }
    }

    /**
     * The poller is stopped before the executor that runs the client's work is shut down; clearing
     * visits makes every issued token unknown to findVisitByToken.
     */
    public synchronized void shutdown() {
        if (poller != null) {
            poller.shutdown(true);
            poller = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        client = null;
        visits.clear();
    }

    // ------------------------------------------------------------------ visits

    public void addVisit(PssVisit visit) {
        // A null visit is ignored, so getCalipsaVisit also returns null for it.
        if (visit == null) {
            return;
        }
        // compute on the synchronized map runs under its lock, so two threads cannot both make a
        // token for one session. An unexpired visit keeps its token; a missing or expired one is
        // replaced by a new one lasting eight hours from now. The user id is written as the string
        // "null" when the visit has no audit entry user.
        visits.compute(visit, (id, old) -> old != null && !old.isExpired() ? old
                : new CalipsaVisit(visit.getUsername(), String.valueOf(visit.getAuditEntryUser() == null ? null
                        : visit.getAuditEntryUser().getId()), Instant.now().plus(VISIT_LIFETIME)));
    }

    public void clearVisit(PssVisit visit) {
        if (visit != null) {
            visits.remove(visit);
        }
    }

    /**
     * For a non-null visit this renews a missing or expired entry before returning, so the caller
     * gets a token that has not expired.
     */
    public CalipsaVisit getCalipsaVisit(PssVisit visit) {
        if (visit == null) {
            return null;
        }
        CalipsaVisit v = visits.get(visit);
        if (v == null || v.isExpired()) {
            addVisit(visit);
            v = visits.get(visit);
        }
        return v;
    }

    /** The visit with the token (for the service checking a token back); null when unknown or expired. */
    public CalipsaVisit findVisitByToken(String token) {
        // Iterating a synchronized map's views needs the map's own lock, so the values are copied
        // under it and searched afterwards; a null token matches nothing, and the search is linear
        // in the number of sessions.
        List<CalipsaVisit> all;
        synchronized (visits) {
            all = new ArrayList<>(visits.values());
        }
        return all.stream().filter(v -> v.getToken().equals(token) && !v.isExpired()).findFirst().orElse(null);
    }

    /** The project's page on the service, with the session token for the service to check. */
    public String buildCalipsaProjectUrl(String webUrl, CalipsaVisit visit) {
        // Empty URL gives null and a missing visit gives the URL unchanged. Otherwise the token is
        // appended with ? or &: p/7 becomes p/7?token=abc, while p?id=7 becomes p?id=7&token=abc.
        if (StringUtil.isEmpty(webUrl)) {
            return null;
        }
        if (visit == null) {
            return webUrl;
        }
        return webUrl + (webUrl.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(visit.getToken(), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ queries

    public long estimateRedactionTimeInMsFor(IncidentVideoClip clip) {
        // Linear estimate: a 20 second clip gives 20 × 1500 = 30000 ms.
        return Math.round(clip.getDurationInSeconds() * ESTIMATE_MS_PER_VIDEO_SECOND);
    }

    public List<RedactionProject> getRedactionProjects(RedactionProjectFilter filter, Integer maxResults) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.redactionProjects.find(filter, maxResults);
        }
    }

    public RedactionProject getRedactionProjectById(long id) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.redactionProjects.getInitialized(id);
        }
    }

    /**
     * A null id returns null without opening a database context.
     */
    public RedactionProject getInitialisedRedactionProject(Long id) {
        return id == null ? null : getRedactionProjectById(id);
    }

    /**
     * Looks up by the service's project id, not the local one; empty when no stored project has
     * it.
     */
    public Optional<RedactionProject> getProjectFromDb(String projectId) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return Optional.ofNullable(ctxt.db.redactionProjects.findByProjectId(projectId));
        }
    }

    public List<RedactionProject> getProjectsForIncident(long incidentId) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.redactionProjects.findProjectsForIncident(incidentId);
        }
    }

    public Optional<RedactionProject> getProjectForOriginalVideoClip(long incidentId, IncidentVideoClip clip) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.redactionProjects.findProjectForOriginalIncidentClip(incidentId, clip.getId());
        }
    }

    /** The progress (0-100) of the project's current analysis or render, or null when none runs. */
    public Integer getActiveRedactionProgress(RedactionProject project) {
        // Null for a null or unsaved project, and for a project whose analysis or render has no
        // recorded progress.
        return project == null || project.getId() == null ? null : activeProgress.get(project.getId());
    }

    /**
     * The redaction links between the clips of an incident, from its projects.
     */
    public List<ClipToRenderMapping> mapClipToClipRelationship(Incident incident) {
        // Never null: a null or unsaved incident gives an empty list.
        List<ClipToRenderMapping> result = new ArrayList<>();
        if (incident == null || incident.getId() == null) {
            return result;
        }
        for (RedactionProject project : getProjectsForIncident(incident.getId())) {
            List<RedactionProjectRender> renders = project.getRedactedClips();
            // A project without renders yields one mapping with a null rendered clip; a project
            // with two renders yields two mappings sharing the same original and composed clips.
            if (renders == null || renders.isEmpty()) {
                result.add(new ClipToRenderMapping(project.getOriginalClip(), project.getComposedClip(), null));
            } else {
                for (RedactionProjectRender render : renders) {
                    result.add(new ClipToRenderMapping(project.getOriginalClip(), project.getComposedClip(), render.getRedactedClip()));
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ project life cycle

    private HttpFields headers() {
        // Built again for each request, so a changed key or tenant applies to the next call
        // without reinitialising.
        return HttpFields.build().add("X-Api-Key", apiKey()).add("X-Tenant-Id", StringUtil.nonNull(tenantId()))
                .add("Accept", "application/json");
    }

    private void request(HttpMethod method, String path, String body, ResultHandler<CalipsaHttpResult> handler) {
        // Read into a local once so a concurrent shutdown setting the field to null cannot break
        // the call halfway.
        CalipsaHttpClient c = client;
        if (c == null || !isConfigured()) {
            // When unconfigured the handler is called at once in the caller's thread, before this
            // method returns.
            handler.handle(AsyncResult.failedResult(new CalipsaException("AI redaction service not configured")));
            return;
        }
        // A null body selects the overload without a body, used for GET and DELETE.
        if (body != null) {
            c.clientRequest(method, path, body, headers(), handler);
        } else {
            c.clientRequest(method, path, headers(), handler);
        }
    }

    private static String projectPath(String projectId) {
        // Encoding keeps an id as one path segment; URLEncoder form-encodes, so an id "a b"
        // becomes projects/a+b.
        return "projects/" + URLEncoder.encode(projectId, StandardCharsets.UTF_8);
    }

    /**
     * Stores a new project for the clip and creates it on the service; a project the service did
     * not take is left in ANALYSIS_ERROR for the poller to retry.
     */
    public RedactionProject createNewRedactionProject(String projectName, Incident incident, IncidentVideoClip clip,
            PssUserOrGroup owner, int audioStreamIndex, AuditSession auditSession) {
        // Saved as PROCESSING before the service is called, so the project has a local id for
        // updateProject and stays visible even when the service fails.
        RedactionProject project = new RedactionProject(projectName, incident, clip, owner);
        project.setProjectStatus(ProjectStatus.PROCESSING);
        project.setLastUpdatedTimestamp(new Date());
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.redactionProjects.save(project);
            ctxt.commit();
        }
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedIncident(incident),
                AuditTemplateType.REDACTION_PROJECT_CREATE, projectName);
        // Blocks for up to 60 seconds waiting for the service's answer.
        createDownstreamProject(project, audioStreamIndex);
        return project;
    }

    /** Creates the service's project again for a stored project that has none. */
    public void tryToRestartCalipsaProjectWithoutProjectId(RedactionProject project) {
        // Only projects that never got a service id and are not deleted are sent again; audio
        // stream 0 is used because the index originally chosen is not stored.
        if (project.getProjectId() != null || project.getProjectStatus() == ProjectStatus.DELETED) {
            return;
        }
        createDownstreamProject(project, 0);
    }

    private void createDownstreamProject(RedactionProject project, int audioStreamIndex) {
        JsonObject body = new JsonObject();
        body.addProperty("name", project.getProjectName());
        body.addProperty("group", projectGroup());
        body.addProperty("tenant", tenantId());
        // The Number cast picks the addProperty overload that writes a JSON null when the project
        // has no original clip.
        body.addProperty("clipId", project.getOriginalClip() == null ? null : (Number) project.getOriginalClip().getId());
        body.addProperty("durationSeconds", project.getOriginalClip() == null ? 0 : project.getOriginalClip().getDurationInSeconds());
        body.addProperty("audioStream", audioStreamIndex);
        // The future is only a signal that the callback has finished; it may complete on the
        // client's thread or, when unconfigured, before request returns.
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
        request(HttpMethod.POST, "projects", body.toString(), res -> {
            try {
                if (res.succeeded()) {
                    // A malformed body throws from Gson, and an empty body gives null so reading
                    // projectID throws; both land in the RuntimeException branch and mark the
                    // project ANALYSIS_ERROR.
                    CalipsaProject created = GSON.fromJson(res.result().getBody(), CalipsaProject.class);
                    updateProject(project.getId(), p -> {
                        p.setProjectId(created.projectID);
                        p.setVideoId(created.videoID);
                        p.setCalipsaWebUrl(created.webUrl);
                        // The service's status text is turned into a local status by
                        // AnalysisUpdate.statusFor.
                        p.setProjectStatus(AnalysisUpdate.statusFor(created.status));
                    });
                } else {
                    LOG.error(res.cause(), "Cannot create AI redaction project %s", project.getProjectName());
                    updateProject(project.getId(), p -> p.setProjectStatus(ProjectStatus.ANALYSIS_ERROR));
                }
            } catch (RuntimeException e) {
                LOG.error(e, "Bad answer creating AI redaction project %s", project.getProjectName());
                updateProject(project.getId(), p -> p.setProjectStatus(ProjectStatus.ANALYSIS_ERROR));
            } finally {
                // Completed in finally, so a failed or unparsable answer does not leave the caller
                // waiting for the full timeout.
                done.complete(null);
            }
        });
        try {
            // On timeout only a warning is logged; the callback can still arrive later and update
            // the stored project.
            done.get(60, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            LOG.warn("AI redaction project %s: no answer yet (%s)", project.getProjectName(), e.getMessage());
        }
        // The stored row is read back so the caller's object shows what the callback wrote; after
        // a timeout it is still PROCESSING without a project id.
        RedactionProject stored = getRedactionProjectById(project.getId());
        if (stored != null) {
            project.setProjectStatus(stored.getProjectStatus());
            project.setProjectId(stored.getProjectId());
        }
    }

    /** Changes the stored project in its own transaction and tells the listeners. */
    private RedactionProject updateProject(Long id, Consumer<RedactionProject> change) {
        // Returns null, committing an empty transaction, when the project no longer exists. Every
        // change also sets the last updated time.
        RedactionProject project;
        try (PssHibernateThreadContext ctxt = getContext()) {
            project = ctxt.db.redactionProjects.get(id);
            if (project == null) {
                ctxt.commit();
                return null;
            }
            change.accept(project);
            project.setLastUpdatedTimestamp(new Date());
            ctxt.db.redactionProjects.update(project);
            ctxt.commit();
        }
        // Fired after the transaction is closed, so listeners are told only once the change has
        // been committed.
        listeners.fireUpdateRedactionProjectStatus(project);
        return project;
    }

    /**
     * Also tells the listeners, like any other change through updateProject.
     */
    public void updateProjectLastAccessedTimestamp(RedactionProject project) {
        updateProject(project.getId(), p -> p.setLastAccessedTimestamp(new Date()));
    }

    public void cancelProjectAnalysis(RedactionProject project, AuditSession auditSession) {
        if (project.getProjectId() != null) {
            // The cancel request runs asynchronously and a failure is only logged; the local state
            // below changes whatever the service answers.
            request(HttpMethod.POST, projectPath(project.getProjectId()) + "/cancel-analysis", "{}", res -> {
                if (res.failed()) {
                    LOG.error(res.cause(), "Cannot cancel analysis of project %s", project.getProjectId());
                }
            });
        }
        activeProgress.remove(project.getId());
        // Progress is dropped and the project set to READY at once, without waiting for the
        // service.
        updateProject(project.getId(), p -> p.setProjectStatus(ProjectStatus.READY));
    }

    public void cancelProjectRender(RedactionProject project) {
        if (project.getProjectId() != null) {
            // Same as cancelling an analysis: asynchronous request, failure only logged, local
            // state set to READY regardless.
            request(HttpMethod.POST, projectPath(project.getProjectId()) + "/cancel-render", "{}", res -> {
                if (res.failed()) {
                    LOG.error(res.cause(), "Cannot cancel render of project %s", project.getProjectId());
                }
            });
        }
        activeProgress.remove(project.getId());
        updateProject(project.getId(), p -> p.setProjectStatus(ProjectStatus.READY));
    }

    /**
     * Deletes the project on the service (when asked and it has one) and marks it deleted here.
     * @param deleteDownstream - also delete the service's project
     * @param removeLocally - remove the stored project instead of keeping it marked deleted
     */
    public void deleteProject(RedactionProject project, boolean deleteDownstream, AuditSession auditSession, boolean removeLocally) {
        String name = project.getProjectName();
        // No service call when the project never got a service id or the caller does not ask for
        // one. When unconfigured, the failed downstream delete is audited without any request;
        // otherwise the outcome is audited later from the callback.
        if (project.getProjectId() != null && deleteDownstream) {
            if (!isConfigured()) {
                logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                        AuditTemplateType.REDACTION_DOWN_STREAM_PROJECT_DELETE_FAILED, name);
            } else {
                request(HttpMethod.DELETE, projectPath(project.getProjectId()), null, res -> {
                    if (res.succeeded()) {
                        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                                AuditTemplateType.REDACTION_PROJECT_DELETE_ON_REDACTION_SRV, name);
                    } else {
                        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                                AuditTemplateType.REDACTION_PROJECT_DELETE_FAILED, name, String.valueOf(res.cause()));
                    }
                });
            }
        }
        activeProgress.remove(project.getId());
        // Local work does not wait for the service. Removing deletes the row if it still exists
        // and tells listeners with the caller's object; otherwise the row stays marked DELETED,
        // and later updates from the poller are then ignored by updateAnalysis and updateExport.
        if (removeLocally) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                RedactionProject stored = ctxt.db.redactionProjects.get(project.getId());
                if (stored != null) {
                    ctxt.db.redactionProjects.delete(stored);
                }
                ctxt.commit();
            }
            listeners.fireUpdateRedactionProjectStatus(project);
        } else {
            updateProject(project.getId(), p -> p.setProjectStatus(ProjectStatus.DELETED));
        }
        // The local delete is audited every time, whatever happens downstream.
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.REDACTION_PROJECT_DELETE_ON_LOCAL_VM, name);
    }

    public void deleteProjectsFor(Incident incident, AuditSession auditSession) {
        // Each project found is deleted on the service and kept here marked deleted.
        for (RedactionProject project : getProjectsForIncident(incident.getId())) {
            deleteProject(project, true, auditSession, false);
        }
    }

    /**
     * A clip is being removed from its incident (in the caller's transaction): projects that start
     * from it are marked deleted and the service's projects deleted.
     */
    public void removeClipFromProject(PssHibernateThreadContext ctxt, IncidentVideoClip clip, AuditSession auditSession) {
        // Changes go into the caller's context and are not committed here; the service delete and
        // the listener call are registered with onCommit, using the id and name captured in locals
        // beforehand.
        if (clip == null || clip.getId() == null) {
            return;
        }
        RedactionProject project = ctxt.db.redactionProjects.findForClip(clip.getId());
        // Only one project is looked up per clip, and one already marked deleted is left as it is.
        if (project == null || project.getProjectStatus() == ProjectStatus.DELETED) {
            return;
        }
        project.setProjectStatus(ProjectStatus.DELETED);
        ctxt.db.redactionProjects.update(project);
        String projectId = project.getProjectId();
        String name = project.getProjectName();
        ctxt.onCommit(() -> {
            if (projectId != null && isConfigured()) {
                request(HttpMethod.DELETE, projectPath(projectId), null, res -> {
                    if (res.failed()) {
                        LOG.error(res.cause(), "Cannot delete AI redaction project %s", name);
                    }
                });
            }
            listeners.fireUpdateRedactionProjectStatus(project);
        });
    }

    /**
     * A cloned clip takes a copy of the redaction it was cloned with: a project for the mapping's
     * original (the new clip) that refers to the same service project. The source project is the
     * one of the mapping's rendered clip, or else of its composed clip; without either there is
     * nothing to copy.
     */
    public void copyForNewClip(Incident incident, ClipToRenderMapping mapping) {
        if (mapping == null || mapping.original() == null || incident == null) {
            return;
        }
        // The rendered clip is preferred; the composed clip is used only when there is no render.
        IncidentVideoClip link = mapping.rendered() != null ? mapping.rendered() : mapping.composed();
        if (link == null || link.getId() == null) {
            return;
        }
        Optional<RedactionProject> source;
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            source = Optional.ofNullable(ctxt.db.redactionProjects.findForClipInRedactedClips(link.getId()));
        }
        source.ifPresent(src -> {
            // Takes the incident's own instance of the new clip, matched by equality or by id, so
            // the copy points at the clip the incident holds; mapping.original() is used when no
            // clip matches.
            IncidentVideoClip newClip = incident.getClips().stream()
                    .filter(c -> Objects.equals(c, mapping.original()) || (c.getId() != null && Objects.equals(c.getId(), mapping.original().getId())))
                    .findFirst().orElse(mapping.original());
            RedactionProject copy = new RedactionProject(src.getProjectName(), incident, newClip, src.getOwner());
            copy.setProjectId(src.getProjectId());
            copy.setVideoId(src.getVideoId());
            copy.setCalipsaWebUrl(src.getCalipsaWebUrl());
            // REDACTED becomes REDACTED_CLONED; every other status is copied unchanged. The copy
            // keeps the source's service project id, video id and web URL.
            copy.setProjectStatus(src.getProjectStatus() == ProjectStatus.REDACTED ? ProjectStatus.REDACTED_CLONED : src.getProjectStatus());
            copy.setLastUpdatedTimestamp(new Date());
            try (PssHibernateThreadContext ctxt = getContext()) {
                ctxt.db.redactionProjects.save(copy);
                ctxt.commit();
            }
            listeners.fireUpdateRedactionProjectStatus(copy);
        });
    }

    // ------------------------------------------------------------------ polling

    public void getDownstreamProjectStatus(String projectId, ResultHandler<CalipsaProject> handler) {
        // Request failures and parse errors both reach the handler as failed results; an empty
        // body parses to null, which is passed on as a successful null.
        request(HttpMethod.GET, projectPath(projectId), null, res -> {
            if (res.failed()) {
                handler.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            try {
                handler.handle(AsyncResult.succeededResult(GSON.fromJson(res.result().getBody(), CalipsaProject.class)));
            } catch (RuntimeException e) {
                handler.handle(AsyncResult.failedResult(e));
            }
        });
    }

    public void getAllExportsForProject(String projectId, ResultHandler<List<ExportUpdate>> handler) {
        request(HttpMethod.GET, projectPath(projectId) + "/exports", null, res -> {
            if (res.failed()) {
                handler.handle(AsyncResult.failedResult(res.cause()));
                return;
            }
            try {
                // The TypeToken carries the generic list type to Gson; an empty or null body gives
                // an empty list instead of null.
                List<ExportUpdate> list = GSON.fromJson(res.result().getBody(), new TypeToken<List<ExportUpdate>>() {}.getType());
                handler.handle(AsyncResult.succeededResult(list == null ? List.of() : list));
            } catch (RuntimeException e) {
                handler.handle(AsyncResult.failedResult(e));
            }
        });
    }

    /** Stores the analysis state reported by the service. */
    public void updateAnalysis(AnalysisUpdate update) {
        // Updates for unknown or deleted projects are dropped.
        RedactionProject project = getProjectFromDb(update.getProjectId()).orElse(null);
        if (project == null || project.getProjectStatus() == ProjectStatus.DELETED) {
            return;
        }
        // Progress is held only while the service reports PROCESSING: PROCESSING at 40 stores 40,
        // and any other status clears it.
        if (update.getStatus() == ProjectStatus.PROCESSING) {
            activeProgress.put(project.getId(), update.getProgress());
        } else {
            activeProgress.remove(project.getId());
        }
        // a project being rendered or already redacted keeps its state while the analysis is done
        boolean keep = project.getProjectStatus() == ProjectStatus.RENDERING || project.getProjectStatus() == ProjectStatus.COMPOSING
                || project.getProjectStatus() == ProjectStatus.REDACTED || project.getProjectStatus() == ProjectStatus.REDACTED_CLONED;
        // The web URL is updated whenever the service sends one, even when the status is kept.
        updateProject(project.getId(), p -> {
            if (!keep) {
                p.setProjectStatus(update.getStatus());
            }
            if (update.getWebUrl() != null) {
                p.setCalipsaWebUrl(update.getWebUrl());
            }
        });
    }

    /** Stores the state of the project's latest render reported by the service. */
    public void updateExport(ExportUpdate export) {
        RedactionProject project = getProjectFromDb(export.getProjectID()).orElse(null);
        if (project == null || project.getProjectStatus() == ProjectStatus.DELETED) {
            return;
        }
        // Failure is checked before completion, so an export reported both ways ends as
        // EXPORT_ERROR.
        if (export.isFailed()) {
            activeProgress.remove(project.getId());
            updateProject(project.getId(), p -> p.setProjectStatus(ProjectStatus.EXPORT_ERROR));
        } else if (export.isCompleted()) {
            activeProgress.remove(project.getId());
            updateProject(project.getId(), p -> p.setProjectStatus(ProjectStatus.REDACTED));
        } else {
            // Render progress is scaled into the overall progress by the rendering stage; when no
            // progress is sent the last value stays, while the status is still set to RENDERING on
            // each poll.
            if (export.progress != null) {
                activeProgress.put(project.getId(), CalipsaRedactionProgressStage.RENDERING_VIDEO.getOverallProgress(export.progress));
            }
            updateProject(project.getId(), p -> p.setProjectStatus(ProjectStatus.RENDERING));
        }
    }

    /** Deletes an older render of the project on the service. */
    public void deleteExport(RedactionProject project, String exportId) {
        // Both ids are URL-encoded, and the outcome is audited asynchronously under the SYSTEM
        // session.
        request(HttpMethod.DELETE, projectPath(project.getProjectId()) + "/exports/" + URLEncoder.encode(exportId, StandardCharsets.UTF_8), null, res -> {
            if (res.succeeded()) {
                logic.auditLogic().logAudit(AuditEntryBuilder.create(AuditSession.SYSTEM),
                        AuditTemplateType.REDACTION_PROJECT_EXPORT_DELETE, exportId, project.getProjectName());
            } else {
                logic.auditLogic().logAudit(AuditEntryBuilder.create(AuditSession.SYSTEM),
                        AuditTemplateType.REDACTION_PROJECT_EXPORT_DELETE_FAILED, exportId, project.getProjectName(), String.valueOf(res.cause()));
            }
        });
    }
}
