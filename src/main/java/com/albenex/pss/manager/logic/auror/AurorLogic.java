/*
 * Connects the server to the Auror API. The pool in clientExecutor is created lazily and shared by
 * the HTTP clients, the site mapper and every retry. On the DB core, a one-time sync loads the
 * site map and event types, and an incident enumeration custom field is kept in step with the
 * sites. getSession builds a per-export session. Each remote call first fetches an access token,
 * then sends the request and reports through a ResultHandler. getEvent, addFileToEvent and
 * createDraftEvent reschedule themselves on the pool with a growing delay. uploadFile and
 * testConfiguration block their caller on a CompletableFuture until the callback chain finishes.
 */
package com.albenex.pss.manager.logic.auror;

import com.azure.core.exception.HttpResponseException;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobClientBuilder;
import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.auror.auth.TokenService;
import com.albenex.pss.manager.logic.auror.dto.DraftEventDto;
import com.albenex.pss.manager.logic.auror.dto.EventConfigurationDto;
import com.albenex.pss.manager.logic.auror.dto.EventDto;
import com.albenex.pss.manager.logic.auror.dto.FileReferenceDto;
import com.albenex.pss.manager.logic.auror.dto.PagedSiteIdentifiersDto;
import com.albenex.pss.manager.logic.auror.http.AurorException;
import com.albenex.pss.manager.logic.auror.http.AurorHttpClient;
import com.albenex.pss.manager.logic.export.ExportCredentials;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.MimeTypesUtil;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.webserver.api.dto.TestResponseAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * High level controlling logic for integration with Auror API.
 */
public class AurorLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * Upper cap on the retry delay from calcBackoffSeconds; MIN_BACKOFF_SECS is the delay before
     * the first retry, when retries is 0.
     */
    static final long MAX_BACKOFF_SECS = 120;
    static final long MIN_BACKOFF_SECS = 5;

    /**
     * Number of extra attempts allowed after an upload fails with a 502. With the first attempt, a
     * file is sent at most 11 times, 10 seconds apart.
     */
    private static final int MAX_RETRIES_FOR_FAILED_UPLOADS = 10;

    /**
     * Shared by the HTTP clients, the site mapper and all scheduled retries. It stays null until
     * initExecutor runs and is set back to null by shutdown, so retries and uploads need it
     * created first.
     */
    private ScheduledExecutorService clientExecutor;
    private AurorSiteMapper siteMapper;
    /**
     * Neither flag is reset by shutdown. Once set, initialiseIfNecessary will not recreate the
     * pool after a shutdown.
     */
    private boolean initialised;
    /**
     * Set at the start of initialSynch, before the DB core check. A node that is not the DB core
     * therefore never attempts the sync again.
     */
    private boolean initialSynch;

    public AurorLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Synchronized so that concurrent getSession calls cannot create two pools or sync twice. The
     * second check covers a pool first created for testing with no profiles present: the sync runs
     * on a later call once profiles exist. forTesting creates the pool even without profiles, but
     * the sync still needs one.
     */
    public synchronized void initialiseIfNecessary(boolean forTesting) {
        if (!initialised && (forTesting || isConfigured())) {
            initialise();
        }
        if (initialised && !initialSynch && isConfigured()) {
            initialSynch();
        }
    }

    /**
     * Queries the database on every call. It is true once at least one Auror export profile is
     * found.
     */
    public boolean isConfigured() {
        return !getExportProfiles().isEmpty();
    }

    List<ExportProfile> getExportProfiles() {
        // The read-only context is closed by try-with-resources after the list is returned.
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.exportProfiles.findForServiceType(OffsiteServiceType.AUROR, true);
        }
    }

    /**
     * shutdownNow on the old pool drops any retries it has scheduled and interrupts running tasks.
     * Pending callbacks on that pool may therefore never complete.
     */
    public void initExecutor() {
        if (clientExecutor != null) {
            clientExecutor.shutdownNow();
            clientExecutor = null;
        }
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("auror_client", false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0);
        // All 12 threads serve every session; scheduled retries and HTTP work compete for the same
        // pool.
        clientExecutor = Executors.newScheduledThreadPool(12, poolThreadFactory);
    }

    /**
     * Public and not synchronized, unlike initialiseIfNecessary. Calling it again replaces the
     * pool through initExecutor.
     */
    public void initialise() {
        LOG.info("Initialising AurorLogic");
        initExecutor();
        initialised = true;
        if (!initialSynch && isConfigured()) {
            initialSynch();
        }
    }

    /**
     * Called once Auror export profiles are configured.  On the DB core
     * performs the initial sync of sites and event types to make sure
     * we are up to date.
     */
    void initialSynch() {
        initialSynch = true;
        // Only the DB core builds siteMapper, so on other nodes it stays null and site validation
        // stays lenient.
        if (logic.gridLogic().isDbCore()) {
            siteMapper = new AurorSiteMapper(logic, clientExecutor);
            // refreshSiteCustomField is handed to the mapper as the callback for its site map
            // updates. The mapper must be assigned before this runs, because the callback reads
            // siteMapper.
            siteMapper.updateSiteMaps(this::refreshSiteCustomField);
            resyncEventTypes();
        }
    }

    public void shutdown() {
        LOG.info("Shutting down AurorLogic");
        if (clientExecutor != null) {
            clientExecutor.shutdownNow();
            clientExecutor = null;
        }
    }

    /**
     * A fresh AurorEventSync is built on each call; no sync state is kept here.
     */
    void resyncEventTypes() {
        AurorEventSync sync = new AurorEventSync(logic);
        sync.resyncEventTypes();
    }

    /**
     * Empty or null names are rejected. While siteMapper is null, any other name passes; once it
     * exists, the name must resolve to a site id.
     */
    public boolean validateSiteName(String name) {
        if ((name == null) || name.isEmpty()) {
            return false;
        }
        // If site mapper is not available lets be lenient
        if (siteMapper == null) {
            return true;
        }
        return (siteMapper.getSiteId(name) != null);
    }

    /**
     * Mirrors validateSiteName, but checks that the id resolves to a site name.
     */
    public boolean validateSiteId(String id) {
        if ((id == null) || id.isEmpty()) {
            return false;
        }
        // If site mapper is not available lets be lenient
        if (siteMapper == null) {
            return true;
        }
        return (siteMapper.getSiteName(id) != null);
    }

    /**
     * If necessary updates the enum values available for the given custom field
     * to reflect the current set of Auror sites.
     */
    public void refreshSiteCustomField() {
        LOG.info("Refreshing Auror site custom field");
        // The identifier is matched against custom field names, not ids. An empty setting stops
        // the refresh before the mapper is touched.
        String fieldId = getInitSettings().getAurorSiteIdFieldIdentifier();
        if (StringUtil.isEmpty(fieldId)) {
            LOG.warn("Auror site custom field identifier is not configured, cannot refresh site custom field");
            return;
        }
        // Only visible incident fields are considered and keyed by name. Collectors.toMap throws
        // IllegalStateException if two visible fields share a name.
        Map<String, CustomField> customFields
                = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL).getVisibleFields()
                        .stream().collect(Collectors.toMap(CustomField::getName, Function.identity()));

        CustomField sitesCustomField = customFields.get(fieldId);

        // Built before branching, so both the new field and an updated existing field get the same
        // freshly mapped site values.
        CustomFieldConfig config = siteMapper.buildCustomFieldSiteConfig();
        // A missing field, or a field of that name that is not an enumeration, leads to a new
        // enumeration field under the same name.
        if ((sitesCustomField == null) || !sitesCustomField.isEnumeration()) {
            // Use index -2 for a layout where all existing fields use -2, otherwise -1
            int newIndexSmallValue = customFields.values().stream().allMatch(c -> c.getOrderIndexSmall() == -2) ? -2 : -1;
            int newIndexMediumValue = customFields.values().stream().allMatch(c -> c.getOrderIndexMedium() == -2) ? -2 : -1;
            int newIndexWideValue = customFields.values().stream().allMatch(c -> c.getOrderIndexWide() == -2) ? -2 : -1;

            // The new field uses a MEDIUM column width and carries the site config built above.
            sitesCustomField = new CustomEnumerationField(CustomField.CustomFieldFieldType.USER_DEFINED,
                    CustomField.CustomFieldPurpose.INCIDENT, fieldId, -1, false,
                    null, null, newIndexSmallValue, newIndexMediumValue, newIndexWideValue,
                    CustomField.FieldColumnWidth.MEDIUM, config);
            // The field is given a companion app order index of -1.
            sitesCustomField.setOrderIndexCompanionApp(-1);
            // Replacing the map entry means a non-enumeration field with this name is overwritten
            // by the enumeration version in the update below.
            customFields.put(fieldId, sitesCustomField);
        } else {
            // Avoids rewriting the whole field set when no site was added, removed or renamed.
            if (!sitesConfigChanged(sitesCustomField.getConfig(), config)) {
                LOG.info("Auror site custom field config has not changed, no update required");
                return;
            }
            // We do want to preserve any manually-created label overrides which are not the standard one from
            // Auror
            config.labels = new HashMap<>(sitesCustomField.getConfig().labels);
            sitesCustomField.setConfig(config);
        }
        // The whole visible set, including untouched fields, is written back with the current
        // validators.
        logic.customFieldsLogic().updateCustomFields(CustomFieldFamily.INCIDENT_ALL, new ArrayList<>(customFields.values()),
                logic.customFieldsLogic().getCustomFieldValidators());
    }

    /**
     * Compares sites by id and English label only; order is ignored and other value attributes are
     * not compared. A null config or null values list counts as empty. Example: current
     * [A:"North"] against latest [A:"North St"] gives true; [A,B] against [B,A] with the same
     * labels gives false.
     */
    boolean sitesConfigChanged(CustomFieldConfig currentConfig, CustomFieldConfig latestConfig) {
        final List<CustomFieldConfig.CustomFieldValueConfig> currentValues = (currentConfig != null) && (currentConfig.values != null) ? currentConfig.values : Collections.emptyList();
        final List<CustomFieldConfig.CustomFieldValueConfig> latestValues = (latestConfig != null) && (latestConfig.values != null) ? latestConfig.values : Collections.emptyList();
        // A count difference alone proves a change, so no per-id matching is needed.
        if (currentValues.size() != latestValues.size()) {
            return true;
        }
        // Collectors.toMap throws if the latest config holds two values with the same id.
        final Map<String, CustomFieldConfig.CustomFieldValueConfig> latestById = latestValues.stream().collect(Collectors.toMap(value -> value.id, value -> value));
        // Labels are read in one fixed English locale, so label differences in other locales do
        // not count as changes.
        final CFLocale locale = new CFLocale("en", "en");
        for (CustomFieldConfig.CustomFieldValueConfig currentValue : currentValues) {
            final CustomFieldConfig.CustomFieldValueConfig latestValue = latestById.get(currentValue.id);
            if (latestValue == null) {
                // A current site has disappeared
                return true;
            } else {
                final String currentLabel = currentValue.getValueLabel(locale);
                final String latestLabel = latestValue.getValueLabel(locale);
                // Only if the name of the site has changed do we need to update the mapping
                if (!StringUtil.areEqual(currentLabel, latestLabel)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds two HTTP clients on the shared pool, one for the token host and one for the API host.
     * The token service gets the decrypted client secret. A Gson round trip makes a copy of the
     * config to carry the decrypted subscription key, so the stored config keeps its encrypted
     * form. Any throwable, including a failed decryption, is reported as a failed result. The
     * handler runs on the calling thread in both cases.
     */
    public void getSession(boolean forTesting, ExportJob exportJob, ExportProfileAurorConfig config,
            ResultHandler<AurorSession> result) {
        try {
            // Must run first; otherwise clientExecutor may still be null when handed to the
            // clients below.
            initialiseIfNecessary(forTesting);
            AurorHttpClient tokenClient = new AurorHttpClient(config.tokenHost, clientExecutor);
            AurorHttpClient client = new AurorHttpClient(config.apiHost, clientExecutor);
            TokenService tokenService = new TokenService(
                    tokenClient,
                    config.clientId,
                    logic.certificateLogic().getEncryptor().decrypt(config.clientSecret),
                    config.audience,
                    logic.getInitSettings().getAurorAuthRequestDebugEnabled());
            // the subscription key is stored encrypted (see ExportLogic.processAurorConfig)
            ExportProfileAurorConfig plain = MetadataGsonBuilder.createSimpleGson().fromJson(
                    MetadataGsonBuilder.createSimpleGson().toJson(config), ExportProfileAurorConfig.class);
            // Only the copy passed to the service holds the plain key.
            plain.subscriptionKey = ExportCredentials.decrypt(logic.certificateLogic().getEncryptor(), config.subscriptionKey);
            AurorServiceImpl service = new AurorServiceImpl(
                    tokenService,
                    client,
                    clientExecutor,
                    plain,
                    logic.getInitSettings().getAurorApiRequestDebugEnabled());
            // The session keeps the original config, with its encrypted subscription key, not the
            // decrypted copy.
            result.handle(AsyncResult.succeededResult(new AurorSession(tokenService, exportJob, service, config)));
        } catch (Throwable e) {
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Has no retry. A failed token fetch, a failed request and a synchronous throw at either step
     * each reach the handler as a failure. A success passes the service's result through
     * unchanged.
     */
    public void getSites(AurorSession session, String pageToken, int pageSize, ResultHandler<PagedSiteIdentifiersDto> result) {
        LOG.info("GetSites for session %s", session);
        try {
            // The request is only made from inside the token callback, so every call has a token
            // attempt ahead of it.
            session.getService().getAccessToken(0, tokenRes -> {
                if (tokenRes.failed()) {
                    LOG.warn("GetSites FAILED while fetching token for session %s : %s", session, tokenRes.cause().getMessage());
                    result.handle(AsyncResult.failedResult(tokenRes.cause()));
                } else {
                    try {
                        session.getService().getSites(pageToken, pageSize, res -> {
                            if (res.failed()) {
                                LOG.warn("GetSites FAILED for session %s : %s", session, res.cause().getMessage());
                                result.handle(AsyncResult.failedResult(res.cause()));
                            } else {
                                LOG.info("GetSites SUCCEEDED for session %s", session);
                                result.handle(res);
                            }
                        });
                    } catch (Throwable e) {
                        LOG.warn("GetSites FAILED for session %s : %s", session, e.getMessage());
                        result.handle(AsyncResult.failedResult(e));
                    }
                }
            });
        } catch (Throwable e) {
            LOG.warn("GetSites FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Sends a request to get the event which was previously created as a draft for a give output.
     * The session should have the eventId populated.
     */
    public void getEvent(AurorSession session, int retries, ResultHandler<EventDto> result) {
        LOG.info("GetEvent for session %s", session);
        try {
            session.getService().getAccessToken(0, tokenRes -> {
                if (tokenRes.failed()) {
                    LOG.warn("GetEvent FAILED while fetching token for session %s : %s", session, tokenRes.cause().getMessage());
                    result.handle(AsyncResult.failedResult(tokenRes.cause()));
                } else {
                    try {
                        // The event is looked up by the session's event id and site id, so both
                        // must already be set on the session.
                        session.getService().getEvent(session.getEventId(), session.getSiteId(), res -> {
                            handleGetEventResult(session, retries, res, result);
                        });
                    } catch (Throwable e) {
                        LOG.warn("GetEvent FAILED for session %s : %s", session, e.getMessage());
                        result.handle(AsyncResult.failedResult(e));
                    }
                }
            });
        } catch (Throwable e) {
            LOG.warn("GetEvent FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Routes a failed response to the retry logic and a success to the handler. A throw inside
     * either path is caught so the handler still gets a result.
     */
    void handleGetEventResult(AurorSession session, int retries, AsyncResult<EventDto> getUserResult, ResultHandler<EventDto> result) {
        try {
            if (getUserResult.failed()) {
                handleGetEventError(session, getUserResult.cause(), retries, result);
            } else {
                LOG.info("GetEvent SUCCEEDED for session %s", session);
                result.handle(AsyncResult.succeededResult(getUserResult.result()));
            }
        } catch (Throwable e) {
            LOG.warn("GetEvent FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Retries only when the cause is an AurorException that asks for one. Any other failure goes
     * straight to the handler. The retry count is not checked here; only the delay stops growing,
     * at MAX_BACKOFF_SECS.
     */
    void handleGetEventError(AurorSession session, Throwable cause, int retries, ResultHandler<EventDto> result) {
        LOG.warn("GetEvent FAILED for session %s : %s", session, cause.getMessage());
        if ((cause instanceof AurorException e) && e.shouldRetry()) {
            LOG.info("Will retry GetEvent in %s seconds, for session %s", calcBackoffSeconds(retries), session);
            // The retry calls getEvent again rather than the service, so each retry fetches a new
            // token before resending. The same handler is carried through, so it is called once
            // the chain ends.
            clientExecutor.schedule(() -> {
                LOG.info("Retrying (%s) GetEvent for %s after error: %s", retries, session, e.getMessage());
                getEvent(session, retries + 1, result);
            }, calcBackoffSeconds(retries), TimeUnit.SECONDS);
        } else {
            result.handle(AsyncResult.failedResult(cause));
        }
    }

    /**
     * Sends a request to add a file to the event.
     */
    public void addFileToEvent(AurorSession session, FileReferenceDto file, int retries, ResultHandler<FileReferenceDto> result) {
        LOG.info("AddFileToEvent for session %s", session);
        try {
            session.getService().getAccessToken(0, tokenRes -> {
                if (tokenRes.failed()) {
                    LOG.warn("AddFileToEvent FAILED while fetching token for session %s : %s", session, tokenRes.cause().getMessage());
                    result.handle(AsyncResult.failedResult(tokenRes.cause()));
                } else {
                    try {
                        // The file is attached to the session's event id, so createDraftEvent must
                        // have set it first.
                        session.getService().addFileToEvent(session.getEventId(), file, res -> {
                            handleAddFileToEventResult(session, file, retries, res, result);
                        });
                    } catch (Throwable e) {
                        LOG.warn("AddFileToEvent FAILED for session %s : %s", session, e.getMessage());
                        result.handle(AsyncResult.failedResult(e));
                    }
                }
            });
        } catch (Throwable e) {
            LOG.warn("AddFileToEvent FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    void handleAddFileToEventResult(AurorSession session, FileReferenceDto file, int retries, AsyncResult<FileReferenceDto> addFileResult, ResultHandler<FileReferenceDto> result) {
        try {
            if (addFileResult.failed()) {
                handleAddFileToEventError(session, file, addFileResult.cause(), retries, result);
            } else {
                LOG.info("AddFileToEvent SUCCEEDED for session %s", session);
                result.handle(AsyncResult.succeededResult(addFileResult.result()));
            }
        } catch (Throwable e) {
            LOG.warn("AddFileToEvent FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Same retry rule as handleGetEventError. The same file reference is resent on each attempt,
     * with retries one higher.
     */
    void handleAddFileToEventError(AurorSession session, FileReferenceDto file, Throwable cause, int retries, ResultHandler<FileReferenceDto> result) {
        LOG.warn("AddFileToEvent FAILED for session %s : %s", session, cause.getMessage());
        if ((cause instanceof AurorException e) && e.shouldRetry()) {
            LOG.info("Will retry AddFileToEvent in %s seconds, for session %s", calcBackoffSeconds(retries), session);
            clientExecutor.schedule(() -> {
                LOG.info("Retrying (%s) AddFileToEvent for %s after error: %s", retries, session, e.getMessage());
                addFileToEvent(session, file, retries + 1, result);
            }, calcBackoffSeconds(retries), TimeUnit.SECONDS);
        } else {
            result.handle(AsyncResult.failedResult(cause));
        }
    }

    /**
     * Sends a request to create a new draft event.
     */
    public void createDraftEvent(AurorSession session, DraftEventDto metadata, int retries, ResultHandler<DraftEventDto> result) {
        LOG.info("CreateDraftEvent for session %s", session);
        try {
            session.getService().getAccessToken(0, tokenRes -> {
                if (tokenRes.failed()) {
                    LOG.warn("CreateDraftEvent FAILED while fetching token for session %s : %s", session, tokenRes.cause().getMessage());
                    result.handle(AsyncResult.failedResult(tokenRes.cause()));
                } else {
                    try {
                        session.getService().createDraftEvent(metadata, res -> {
                            handleCreateDraftEventResult(session, metadata, retries, res, result);
                        });
                    } catch (Throwable e) {
                        LOG.warn("CreateDraftEvent FAILED for session %s : %s", session, e.getMessage());
                        result.handle(AsyncResult.failedResult(e));
                    }
                }
            });
        } catch (Throwable e) {
            LOG.warn("CreateDraftEvent FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    void handleCreateDraftEventResult(AurorSession session, DraftEventDto metadata, int retries, AsyncResult<DraftEventDto> createEventResult, ResultHandler<DraftEventDto> result) {
        try {
            if (createEventResult.failed()) {
                handleCreateDraftEventError(session, metadata, createEventResult.cause(), retries, result);
            } else {
                LOG.info("CreateDraftEvent SUCCEEDED for session %s", session);
                result.handle(AsyncResult.succeededResult(createEventResult.result()));
            }
        } catch (Throwable e) {
            LOG.warn("CreateDraftEvent FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * A retryable AurorException causes a full resend of the same metadata after the backoff
     * delay. Other causes end the chain with a failure.
     */
    void handleCreateDraftEventError(AurorSession session, DraftEventDto metadata, Throwable cause, int retries, ResultHandler<DraftEventDto> result) {
        LOG.warn("CreateDraftEvent FAILED for session %s : %s", session, cause.getMessage());
        if ((cause instanceof AurorException e) && e.shouldRetry()) {
            LOG.info("Will retry CreateDraftEvent in %s seconds, for session %s", calcBackoffSeconds(retries), session);
            clientExecutor.schedule(() -> {
                LOG.info("Retrying (%s) CreateDraftEvent for %s after error: %s", retries, session, e.getMessage());
                createDraftEvent(session, metadata, retries + 1, result);
            }, calcBackoffSeconds(retries), TimeUnit.SECONDS);
        } else {
            result.handle(AsyncResult.failedResult(cause));
        }
    }

    /**
     * Sends a request to get the event configuration.
     */
    public void getEventConfiguration(AurorSession session, ResultHandler<EventConfigurationDto> result) {
        LOG.info("GetEventConfiguration for session %s", session);
        try {
            session.getService().getAccessToken(0, tokenRes -> {
                if (tokenRes.failed()) {
                    LOG.warn("GetEventConfiguration FAILED while fetching token for session %s : %s", session, tokenRes.cause().getMessage());
                    result.handle(AsyncResult.failedResult(tokenRes.cause()));
                } else {
                    try {
                        session.getService().getEventConfiguration(res -> {
                            if (res.failed()) {
                                LOG.warn("GetEventConfiguration FAILED for session %s : %s", session, res.cause().getMessage());
                                result.handle(AsyncResult.failedResult(res.cause()));
                            } else {
                                LOG.info("GetEventConfiguration SUCCEEDED for session %s", session);
                                result.handle(res);
                            }
                        });
                    } catch (Throwable e) {
                        LOG.warn("GetEventConfiguration FAILED for session %s : %s", session, e.getMessage());
                        result.handle(AsyncResult.failedResult(e));
                    }
                }
            });
        } catch (Throwable e) {
            LOG.warn("GetEventConfiguration FAILED for session %s : %s", session, e.getMessage());
            result.handle(AsyncResult.failedResult(e));
        }
    }

    /**
     * Grows by 3 seconds per earlier attempt. Example: retries 0 gives 5, retries 10 gives 35,
     * retries 39 gives 122, which is capped to 120.
     */
    long calcBackoffSeconds(int retries) {
        return Math.min(MAX_BACKOFF_SECS, MIN_BACKOFF_SECS + (retries * 3L));
    }

    /**
     * Uploads a file to the Auror API.
     */
    public void uploadFile(AurorSession session, File file, String targetFileName, ExportArtefactMetadata metadata) {

        // Thrown before any future exists, so the caller gets IllegalArgumentException rather than
        // a wrapped RuntimeException.
        if (session.getEventId() == null) {
            throw new IllegalArgumentException("Auror EventId is required for file uploads");
        }

        final CompletableFuture<Void> uploadFuture = new CompletableFuture<>();
        // An empty upload list means a reference must be requested from the event first. Otherwise
        // the session's pre-generated reference for this file name is used.
        if (session.getFilesForUpload().isEmpty()) {
            // No pre-generated file reference, so add the file to the event to obtain one with the upload url
            String mimeType = MimeTypesUtil.standardFileUploadMimeTypes().getContentType(targetFileName);
            FileReferenceDto fileDto = new FileReferenceDto(mimeType, targetFileName, null);
            // Called through logic.aurorLogic() with retries starting at 0. The upload begins only
            // after the reference with its upload URL comes back.
            logic.aurorLogic().addFileToEvent(session, fileDto, 0, res -> {
                if (res.failed()) {
                    LOG.error(res.cause(), "Failed to add file to Auror event");
                    uploadFuture.completeExceptionally(new RuntimeException("Failed to add file to Auror event", res.cause()));
                } else {
                    FileReferenceDto updatedFileDto = res.result();
                    // Runs on whichever thread delivers the callback, so the blocking upload
                    // happens off the caller's thread.
                    doFileUpload(session, file, updatedFileDto, 0, uploadFuture);
                }
            });
        } else {
            // Use the pre-generated file reference for this artefact
            final FileReferenceDto updatedFileDto = session.getFileRef(targetFileName);
            // Throws at once rather than waiting on the future, so the caller sees the error
            // directly.
            if (updatedFileDto == null) {
                LOG.error("Failed to find file reference for %s", targetFileName);
                uploadFuture.completeExceptionally(new RuntimeException("Failed to find file reference for " + targetFileName));
                throw new RuntimeException("Error uploading file to Auror", new RuntimeException("Failed to find file reference for " + targetFileName));
            }
            // A reference without an upload URL cannot be sent, so the method fails before
            // contacting blob storage.
            if (StringUtil.isEmpty(updatedFileDto.uploadUrl)) {
                LOG.error("Upload URL is missing for file reference %s", updatedFileDto);
                uploadFuture.completeExceptionally(new RuntimeException("Upload URL is missing for file reference " + updatedFileDto));
                throw new RuntimeException("Error uploading file to Auror", new RuntimeException("Upload URL is missing for file reference " + updatedFileDto));
            }
            doFileUpload(session, file, updatedFileDto, 0, uploadFuture);
        }
        try {
            // Blocks with no timeout until the upload completes or fails. With every 502 retry
            // used, that is at least 100 seconds of delays. Failures arrive wrapped in an
            // ExecutionException and then in a RuntimeException.
            uploadFuture.get();
        } catch (Throwable e) {
            throw new RuntimeException("Error uploading file to Auror", e);
        }
    }

    /**
     * Each attempt uploads synchronously, with the upload URL as the blob endpoint. The future is
     * completed exactly once, either on success or when retries are exhausted or another error
     * occurs.
     */
    void doFileUpload(AurorSession session, File file, FileReferenceDto updatedFileDto, int retries, CompletableFuture<Void> uploadFuture) {
        try {
            LOG.info("Uploading file to blob storage : %s (%s bytes) : %s", updatedFileDto.fileName, file.length(), session);
            // Instantiate a BlobClient to the blob to upload to the container
            BlobClient blobClient = new BlobClientBuilder().endpoint(updatedFileDto.uploadUrl).buildClient();
            // Upload the file to the container
            blobClient.uploadFromFile(file.getAbsolutePath(), true);
            LOG.info("File uploaded completed : %s : %s", updatedFileDto.fileName, session);
            uploadFuture.complete(null);
        } catch (HttpResponseException e) {
            // Only a 502 is retried, detected from the exception text. Example: attempts with
            // retries 0 to 9 reschedule, and the attempt with retries 10 fails the future, 11
            // attempts in all.
            if ((e.getMessage() != null) && e.getMessage().contains("Status code 502")) {
                if (retries < MAX_RETRIES_FOR_FAILED_UPLOADS) {
                    LOG.info("Will retry file upload in 10 seconds, for %s", updatedFileDto.fileName);
                    // A fixed 10-second delay is used instead of calcBackoffSeconds.
                    clientExecutor.schedule(() -> {
                        LOG.info("Retrying file upload for %s", updatedFileDto.fileName);
                        doFileUpload(session, file, updatedFileDto, retries + 1, uploadFuture);
                    }, 10, TimeUnit.SECONDS);
                } else {
                    LOG.error(e, "Failed to upload file to Auror event after %s retries", MAX_RETRIES_FOR_FAILED_UPLOADS);
                    uploadFuture.completeExceptionally(new RuntimeException("Failed to upload file to Auror event after " + MAX_RETRIES_FOR_FAILED_UPLOADS + " retries", e));
                }
            } else {
                LOG.error(e, "Failed to upload file to Auror event");
                uploadFuture.completeExceptionally(new RuntimeException("Failed to upload file to Auror event", e));
            }
        } catch (Throwable e) {
            LOG.error(e, "Failed to upload file to Auror event");
            uploadFuture.completeExceptionally(e);
        }
    }

    /**
     * Tests the configuration by performing a client-auth-check request to the Auror API.
     */
    public TestResponseAdto testConfiguration(ExportProfile profile) {
        if ((profile.getType() != ExportProfileType.EVIDENCE_EXPORT) || (profile.asAurorConfig() == null)) {
            return new TestResponseAdto(false, "Profile is not an Auror profile");
        }
        LOG.info("Testing Auror configuration for profile %s", profile);
        ExportProfileAurorConfig config = profile.asAurorConfig();
        try {

            final CompletableFuture<TestResponseAdto> testFuture = new CompletableFuture<>();
            logic.aurorLogic().getSession(true, null, config, sessionRes -> {
                if (sessionRes.failed()) {
                    LOG.error(sessionRes.cause(), "Failed to get session for site map update: %s", sessionRes.cause().getMessage());
                    testFuture.completeExceptionally(sessionRes.cause());
                    return;
                }

                final AurorSession session = sessionRes.result();
                // The token is fetched before the auth check, so a bad client id or secret fails
                // here and never reaches clientAuthCheck.
                session.getService().getAccessToken(0, tokenRes -> {
                    if (tokenRes.failed()) {
                        LOG.warn("ClientAuthCheck FAILED while fetching token for session %s : %s", session, tokenRes.cause().getMessage());
                        testFuture.completeExceptionally(tokenRes.cause());
                    } else {
                        try {
                            session.getService().clientAuthCheck(res -> {
                                if (res.failed()) {
                                    LOG.warn("ClientAuthCheck FAILED for session %s : %s", session, res.cause().getMessage());
                                    testFuture.completeExceptionally(res.cause());
                                } else {
                                    LOG.info("ClientAuthCheck SUCCEEDED for session %s", session);
                                    testFuture.complete(new TestResponseAdto(true, null));
                                }
                            });
                        } catch (Throwable e) {
                            LOG.warn("ClientAuthCheck FAILED for session %s : %s", session, e.getMessage());
                            testFuture.completeExceptionally(e);
                        }
                    }
                });
            });
            // Blocks with no timeout. A failure surfaces as an ExecutionException, whose message
            // is what the catch below returns.
            return testFuture.get();
        } catch (Throwable e) {
            LOG.warn("ClientAuthCheck FAILED %s", e.getMessage());
            return new TestResponseAdto(false, e.getMessage());
        }
    }
}
