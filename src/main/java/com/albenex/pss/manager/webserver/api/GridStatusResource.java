/*
 * Serves the REST endpoints under "grid" for viewing and changing grid status and configuration.
 * Covered are the global core settings, the command for registering a new worker, per-worker and
 * per-core configuration, conversion of a worker into a core, log downloads and removal of nodes
 * that are offline. Each endpoint reads live node state from the grid logic's controllers, which
 * exist only for connected nodes, and stored state from a database context opened per call. Writes
 * validate the input first, then persist, audit and notify. Warning-level validation failures are
 * handed back to the caller unless the request sets overrideWarnings.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.grid.CspEvaluator;
import com.albenex.pss.manager.logic.grid.GridMasterVerifyConnectResult;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.logic.grid.GridStandbyCoreController;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsServerUtil;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;
import com.albenex.pss.manager.webserver.api.dto.GlobalGridCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridMasterValidationResultAdto;
import com.albenex.pss.manager.webserver.api.dto.GridNewWorkerAdto;
import com.albenex.pss.manager.webserver.api.dto.GridSummaryStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerConvertToCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusResultAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusResultsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.springframework.stereotype.Controller;

@Controller
@Path("grid")
@PssPermissionRequired(PssPermission.GRID_STATUS_VIEW)
public class GridStatusResource extends PssRootResource {

	private static final String GRID_WORKER_CONFIG_COMMAND_FORMAT = ".\\manage-service.bat -configure-worker ws://%s:%s%s";
	/**
	 * Starts with a space so it can be appended straight after the port in the format above.
	 */
	private static final String GRID_WORKER_CONFIG_COMMAND_PASSWORD_FORMAT = " -configure-worker-password %s";
	private static final Log LOG = Log.makeLog();
	private final AuditLogger auditLogger;

	public GridStatusResource(AuditLogger auditLogger) {
		this.auditLogger = auditLogger;
	}

	@Path("status/summary")
	@GET
	public GridSummaryStatusAdto getSummaryStatus() {
		return getLogic().gridLogic().getSummaryStatus();
	}

	@Path("status/workers")
	@GET
	public List<GridWorkerStatusAdto> getWorkers() {
		// The two permission flags let the grid logic decide how much configuration detail each
		// worker entry exposes to this caller.
		return getLogic().gridLogic().getWorkerStatus(hasPermission(PssPermission.GRID_CONFIG_VIEW), hasPermission(PssPermission.GRID_CONFIG_EDIT));
	}

	@Path("config")
	@GET
	@PssPermissionRequired(PssPermission.GRID_CONFIG_VIEW)
	public GlobalGridCoreAdto getCoreConfig() {
		GridCoreSettings coreSettingsSettings = getLogic().getSettings().getGridCoreSettings();
		InitSettings initSettings = getLogic().getInitSettings();
		// The legacy flag is set when the init settings mark this node as a core, independent of
		// the stored grid core settings.
		boolean isLegacyCore = initSettings.getGridNodeType() == GridNodeType.CORE;
		String initDbHost = initSettings.getDbHostRaw();
		String initAcceptAddresses = initSettings.getDbAdditionalAcceptAddresses();
		String defaultDbAcceptAddresses = StringUtil.isEmpty(initAcceptAddresses) ? "0.0.0.0/0" : initAcceptAddresses;
		// The public-host guess and the CSP guess are passed as functions rather than computed
		// here. The read-only flag is the negation of edit permission, and the final flag is true
		// only when the database is not external.
		return new GlobalGridCoreAdto(getLogic().getSettings().get(),
				coreSettingsSettings,
				initDbHost,
				initAcceptAddresses,
				() -> VdsServerUtil.guessPublicHost(null),
				defaultDbAcceptAddresses,
				isLegacyCore,
				this::guessCsp,
				!hasPermission(PssPermission.GRID_CONFIG_EDIT),
				!getLogic().isUsingExternalDatabase());
	}

	private String guessCsp() {
		String publicHost = getLogic().getSettings().serverWebPublicHostIfAny();
		if (publicHost == null) {
			LOG.error("Web Server public address of Core Grid is undefined");
			throw new PssWebApplicationException("errorGridCoreWebServerPublicAddressUndefined");
		}

		InetAddressValidator validator = InetAddressValidator.getInstance();
		if (validator.isValid(publicHost)) {
			return "*";
		}
		int subdomainEnd = publicHost.indexOf('.');
		if (subdomainEnd < 0) {
			return "*";
		}
		return '*' + publicHost.substring(subdomainEnd);
	}

	@Path("config")
	@POST
	@PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
	public GridMasterValidationResultAdto updateCoreConfig(GlobalGridCoreAdto adto) {
		// The validation reports soft problems by marking the result invalid, and hard problems by
		// throwing. Only the soft ones can be bypassed below.
		GridMasterValidationResultAdto validationResult = validateCoreConfig(adto);
		if (!validationResult.valid) {
			if (!adto.overrideWarnings) {
				return validationResult;
			} else {
				LOG.warn("Ignoring validation warnings on grid core configuration save");
			}
		}

		// The client sends this placeholder when the password field was left untouched. Swapping
		// in the stored password keeps the placeholder text from being saved as the new password.
		if ("-(noChange)-".equals(adto.password)) {
			adto.password = getCurrentGridCorePassword();
		}
		SettingsResource.updateSettings(this, adto, settings -> {
			settings.updateGridCoreSettings(
					adto.core,
					adto.password,
					adto.databaseHost,
					adto.databaseAcceptAddresses,
					adto.csp,
					adto.enableLegacyWorkers,
					adto.awaitActiveRestart);
		});
		// Runs only after the settings are saved. If it throws, the settings change has already
		// been stored even though the caller receives an error.
		try {
			getLogic().gridLogic().notifyGridSettingsUpdated();
		} catch (IOException e) {
			LOG.error(e, "Failed to write grid core configuration to properties file");
			throw new PssWebApplicationException("errorWebserverSettingsGrid");
		}

		return GridMasterValidationResultAdto.success();
	}

	/**
	 * Nothing is checked unless the submitted config marks this node as a core. CSP mismatches
	 * against existing workers become warnings, while bad database accept addresses throw and
	 * cannot be overridden.
	 */
	private GridMasterValidationResultAdto validateCoreConfig(GlobalGridCoreAdto adto) {
		GridMasterValidationResultAdto result = GridMasterValidationResultAdto.success();
		if (adto.core) {
			if (!StringUtil.isEmpty(adto.csp)) {
				// The CSP is evaluated relative to this server's base URI, so relative sources in
				// it resolve against the core's own address.
				String publicAddress = getLogic().getWebServerController().getBaseUri();
				try {
					CspEvaluator cspEvaluator = new CspEvaluator(adto.csp, publicAddress);
					try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
						// Only enabled workers are compared, and only on the roles they actually
						// serve. A worker can therefore record both a media and a download
						// mismatch warning.
						for (GridWorker worker : ctxt.db.gridWorker.findAll()) {
							if (worker.isEnabled()) {
								if (worker.isMedia() && !cspEvaluator.matches(worker.getMediaAddress())) {
									result.setWarning("errorGridCoreConfigCspNoMatchMedia", worker.getName());
								}
								if (worker.isDownload() && !cspEvaluator.matches(worker.getDownloadAddress())) {
									result.setWarning("errorGridCoreConfigCspNoMatchDownload", worker.getName());
								}
							}
						}
					}
				} catch (CspEvaluator.CspEvaluationException e) {
					// The evaluator's reason is appended to form the message key, so each
					// evaluation failure reason maps to its own translated message.
					result.setWarning("errorGridCoreConfigCsp" + e.reason);
				}
			}

			if (adto.showDatabaseConfig) {
				if (StringUtil.isEmpty(adto.databaseAcceptAddresses)) {
					throw new PssWebApplicationException("errorGridCoreConfigHostNoAcceptAddress");
				}
				try {
					for (String cidrStr : adto.databaseAcceptAddresses.split(",")) {
						String cidr = StringUtil.trimToEmpty(cidrStr);
						if (!StringUtil.isEmpty(cidr)) {
							new SubnetUtils(cidr);
						}
					}
				} catch (IllegalArgumentException e) {
					throw new PssWebApplicationException("errorGridCoreConfigHostInvalidAcceptAddressesCidr");
				}
			}
		}
		return result;
	}

	private String getCurrentGridCorePassword() {
		return getLogic().getSettings().getGridCoreSettings().password;
	}

	@Path("new-worker-config")
	@GET
	@PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
	public GridNewWorkerAdto getNewWorkerConfig() {
		// Produces the command an operator runs on a new worker to point it at this core, plus
		// whether the core still needs a restart first.
		GridNewWorkerAdto adto = new GridNewWorkerAdto();
		GridLogic gridLogic = getLogic().gridLogic();
		InitSettings initSettings = getLogic().getInitSettings();
		GridCoreSettings coreSettings = getLogic().getSettings().getGridCoreSettings();
		adto.coreRequiresRestart = gridLogic.isRestartRequired();

		// Prefers the host from the configured core URL. If that URL is empty, or URI.create
		// rejects it, the host falls back to a guessed public host.
		String coreUrl = gridLogic.getCoreUrl();
		String commandHostname = null;
		if (!StringUtil.isEmpty(coreUrl)) {
			try {
				URI uri = URI.create(coreUrl);
				commandHostname = uri.getHost();
			} catch (IllegalArgumentException e) {
				LOG.error(e, "Core URL is invalid, guessing node hostname for new worker command");
			}
		}
		if (commandHostname == null) {
			commandHostname = VdsServerUtil.guessPublicHost(null);
		}
		// With no grid password configured, the command simply has no password option.
		String passwordText = StringUtil.isEmpty(coreSettings.password) ?
				"" :
				String.format(GRID_WORKER_CONFIG_COMMAND_PASSWORD_FORMAT, coreSettings.password);
		adto.configureCommand = String.format(GRID_WORKER_CONFIG_COMMAND_FORMAT,
				commandHostname,
				initSettings.getGridWebsocketPort(),
				passwordText);
		return adto;
	}

	/**
	 * The helpers below build a per-check result with a status type and a message key. Only error
	 * carries format arguments, such as the URI that failed.
	 */
	private GridWorkerStatusResultAdto error(String key, Object... args) {
		return new GridWorkerStatusResultAdto(GridWorkerStatusResultAdto.Type.ERROR, key, args);
	}

	private GridWorkerStatusResultAdto success(String key) {
		return new GridWorkerStatusResultAdto(GridWorkerStatusResultAdto.Type.SUCCESS, key);
	}

	private GridWorkerStatusResultAdto unconfigured(String key) {
		return new GridWorkerStatusResultAdto(GridWorkerStatusResultAdto.Type.UNCONFIGURED, key);
	}

	private GridWorkerStatusResultAdto warning(String key) {
		return new GridWorkerStatusResultAdto(GridWorkerStatusResultAdto.Type.WARNING, key);
	}

	@Path("worker/{id}/status")
	@GET
	public GridWorkerStatusAdto getWorkerStatus(@PathParam("id") long id) {
		// A null result means the grid logic knows no worker with that id, and this is turned into
		// a 404.
		GridWorkerStatusAdto adto = getLogic().gridLogic().getWorkerStatus(id, hasPermission(PssPermission.GRID_CONFIG_VIEW), hasPermission(PssPermission.GRID_CONFIG_EDIT));
		if (adto == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return adto;
	}

	@Path("worker/{id}/config")
	@GET
	@PssPermissionRequired(PssPermission.GRID_CONFIG_VIEW)
	public GridWorkerAdto getWorkerConfig(@PathParam("id") long id) {
		// Reads the worker from a read-only context, so it works for offline workers too.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			GridWorker worker = ctxt.db.gridWorker.find(id);
			if (worker == null) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			boolean canEdit = hasPermission(PssPermission.GRID_CONFIG_EDIT);
			try {
				// Promotion to core needs edit rights and a config redirect path. If the redirect
				// lookup throws FileNotFoundException, the whole request fails rather than just
				// hiding promotion.
				boolean canPromote = canEdit && OsUtil.getConfigRedirectPath() != null;
				GridLogic gridLogic = getLogic().gridLogic();
				return new GridWorkerAdto(worker,
						!hasPermission(PssPermission.GRID_CONFIG_EDIT),
						canPromote,
						gridLogic.getCores(),
						gridLogic.getCoreId());
			} catch (FileNotFoundException e) {
				LOG.error(e, "Failed to check for redirect file");
				throw new PssWebApplicationException("errorGridWorkerConfigRedirectNotFound");
			}
		}
	}

	@Path("worker/{id}/config")
	@PUT
	@PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
	public GridWorkerAdto updateWorkerConfig(@PathParam("id") long id, GridWorkerAdto data) {
		validateWorkerConfig(data);
		// A controller exists only for a connected worker. In that case its in-memory worker is
		// used, and the database is read only for offline ones.
		GridWorkerController controller = getLogic().gridLogic().getWorker(id);

		GridWorker worker;
		if (controller != null) {
			worker = controller.getWorker();
		} else {
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				worker = ctxt.db.gridWorker.find(id);
			}
		}
		if (worker == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		// On a CSP warning the submitted data is sent back unsaved, with its warning field set by
		// validateWorkerCsp, unless the caller chose to override warnings.
		if (!validateWorkerCsp(worker, data)) {
			if (!data.overrideWarnings) {
				return data;
			} else {
				LOG.warn("Ignoring validation warnings on grid core configuration save");
			}
		}
		boolean updated = getLogic().gridLogic().updateGridWorker(id, data, getAuditSession());
		// Only a connected worker can be told about the new configuration, and only when the
		// update reports an actual change.
		if (controller != null && updated) {
			controller.notifyWorkerOfReconfiguration();
		}
		// Re-reads through getWorkerConfig so the response shows the stored state and the caller's
		// current permissions, not the submitted data.
		return getWorkerConfig(worker.getId());
	}

	/**
	 * Checks that each enabled role has what it needs, in this order: the worker's web URI is
	 * always required, media needs an address and at least one codec server, download needs an
	 * address, and export and cc upload need at least one runner. The first failure throws.
	 */
	private void validateWorkerConfig(GridWorkerAdto config) {
		if (config == null) {
			throw noData();
		}

		if (!validateUrl(config.workerGridWebUri)) {
			LOG.error("Invalid grid web uri: %s", config.workerGridWebUri);
			throw new PssWebApplicationException("errorGridWorkerBadUri");
		}
		if (config.media) {
			if (!validateUrl(config.mediaAddress)) {
				LOG.error("Cannot configure media worker with no base media address");
				throw new PssWebApplicationException("errorGridWorkerMediaNoAddress");
			}
			if (config.codecServers < 1) {
				LOG.error("Cannot configure media worker with fewer than 1 codec server (%s configured)", config.codecServers);
				throw new PssWebApplicationException("errorGridWorkerMediaNoCodecServer");
			}
		}
		if (config.download) {
			if (!validateUrl(config.downloadAddress)) {
				LOG.error("Cannot configure download worker with no base download address");
				throw new PssWebApplicationException("errorGridWorkerDownloadNoAddress");
			}
		}
		if (config.export) {
			if (config.exportRunners < 1) {
				LOG.error("Cannot configure export worker with fewer than 1 export runners (%s configured)", config.exportRunners);
				throw new PssWebApplicationException("errorGridWorkerExportNoRunners");
			}
		}
		if (config.ccUpload) {
			if (config.ccUploadRunners < 1) {
				LOG.error("Cannot configure cc upload worker with fewer than 1 runners (%s configured)", config.ccUploadRunners);
				throw badRequest("ccUpload enabled for worker, but no runners set");
			}
		}
	}

	private static boolean validateUrl(String url) {
		if (url == null) {
			LOG.error("Error parsing URL, no URL given");
			return false;
		}
		try {
			URI uri = new URI(url);
			if (uri.getScheme() != null) {
				switch (uri.getScheme().toLowerCase(Locale.ROOT)) {
					case "http":
					case "https":
						return true;
					default:
						LOG.error("Invalid scheme on URL, expected http or https (%s)", url);
						return false;
				}
			} else {
				LOG.error("Error parsing URL, no scheme found (%s)", url);
				return false;
			}
		} catch (URISyntaxException e) {
			LOG.error(e, "Failed to parse URL (%s)", url);
			return false;
		}
	}

	@Path("worker/{id}/convert-to-core")
	@POST
	@PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
	public void convertWorkerToCore(@PathParam("id") long id, GridWorkerConvertToCoreAdto adto) {
		// A request with convert set to false does nothing and still succeeds.
		if (!adto.convert) {
			return;
		}

		String configPath;
		try {
			// Conversion writes through the config redirect path, so a missing path and an
			// unreadable redirect file are reported as two different errors.
			configPath = OsUtil.getConfigRedirectPath();
			if (configPath == null) {
				throw new PssWebApplicationException("errorGridWorkerConvertToCoreNoRedirect");
			}
		} catch (FileNotFoundException e) {
			LOG.error(e, "Could not find config redirect file");
			throw new PssWebApplicationException("errorGridWorkerConvertToCoreReadingRedirect");
		}
		// Only a connected worker can apply the conversion. For an unconnected one, the database
		// lookup below only decides which error to give.
		GridWorkerController controller = getLogic().gridLogic().getWorker(id);
		if (controller != null) {
			try {
				controller.verifyAndApplyConversionToCore(configPath, adto.primary);
				return;
			} catch (IOException e) {
				LOG.error(e, "Failed to apply core conversion update");
				throw new PssWebApplicationException("errorGridWorkerConvertToCoreIO");
			}
		}
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			GridWorker worker = ctxt.db.gridWorker.find(id);
			// A worker that is stored but not connected gets a specific offline error instead of a
			// 404.
			if (worker != null) {
				throw new PssWebApplicationException("errorGridWorkerConvertToCoreOffline");
			}
			// Worker is neither connected nor stored in the database
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
	}

	/**
	 * Returns false and sets the warning on the submitted data when the core's CSP does not allow
	 * a media or download address that is being newly enabled or changed. Unchanged addresses are
	 * not rechecked, so saving other fields never raises a CSP warning. Disabled workers are never
	 * checked, and the first mismatch found wins.
	 */
	private boolean validateWorkerCsp(GridWorker worker, GridWorkerAdto adto) {
		if (adto.enabled) {
			boolean checkCsp = false;
			if (adto.media && (!worker.isMedia() || !StringUtil.areEqual(worker.getMediaAddress(), adto.mediaAddress))) {
				checkCsp = true;
			}
			if (adto.download && (!worker.isDownload() || !StringUtil.areEqual(worker.getDownloadAddress(), adto.downloadAddress))) {
				checkCsp = true;
			}
			if (checkCsp) {
				String publicAddress = getLogic().getWebServerController().getBaseUri();
				String csp = getLogic().getSettings().getGridCoreSettings().csp;
				try {
					// Uses the stored core CSP, not any unsaved edit. An invalid stored CSP is
					// reported as a warning instead of failing the request.
					CspEvaluator cspEvaluator = new CspEvaluator(csp, publicAddress);
					if (adto.media && !cspEvaluator.matches(adto.mediaAddress)) {
						adto.warning = new ErrorAdto(null, "errorGridWorkerConfigNoCspMatchMedia", null);
						return false;
					}
					if (adto.download && !cspEvaluator.matches(adto.downloadAddress)) {
						adto.warning = new ErrorAdto(null, "errorGridWorkerConfigNoCspMatchDownload", null);
						return false;
					}
				} catch (CspEvaluator.CspEvaluationException e) {
					LOG.error("Grid core configuration CSP is invalid", e);
					adto.warning = new ErrorAdto(null, "errorGridWorkerConfigCspInvalid", null);
					return false;
				}
			}
		}
		return true;
	}

	@Path("worker/{id}")
	@DELETE
	@PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
	public void forgetWorker(@PathParam("id") long id) {
		// Connected workers cannot be forgotten, because a live controller still represents them.
		GridWorkerController worker = getLogic().gridLogic().getWorker(id);
		if (worker != null) {
			LOG.error("Cannot delete worker %s because it is currently connected to the grid", worker.getWorkerName());
			throw badRequest("Cannot delete worker because it is currently connected to the grid");
		}

		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			GridWorker gw = ctxt.db.gridWorker.find(id);
			if (gw == null) {
				// The context is committed before the not-found error is thrown, the same way the
				// success path ends it.
				ctxt.commit();
				LOG.info("Worker with id %s does not exist in database", id);
				throw notFound();
			}
			// The audit entry is logged inside the same context just before the deletion is
			// committed.
			auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), AuditTemplateType.GRID_WORKER_FORGET, gw.getName());
			ctxt.db.gridWorker.delete(gw);
			ctxt.commit();
		}
	}

	/**
	 * Runs several checks against a connected worker at the same time and answers asynchronously
	 * once all of them have reported back. Each task receives a completion callback. A shared
	 * counter starts at the number of tasks, and the callback that brings it to zero resumes the
	 * response with the combined result.
	 */
	@Path("worker/{id}/status")
	@POST
	public void getWorkerStatus(@Suspended final AsyncResponse async, @PathParam("id") long id) {
		GridWorkerController worker = getLogic().gridLogic().getWorker(id);
		if (worker == null) {
			throw notFound();
		}

		// If any check never calls its completion callback, the async response times out after 10
		// seconds instead of hanging.
		async.setTimeout(10, TimeUnit.SECONDS); // 10 second timeout

		GridWorkerStatusResultsAdto result = new GridWorkerStatusResultsAdto();
		// Only the filespace task adds to this list. Every other result field is written by
		// exactly one task, or set directly here when its check is skipped.
		result.brokenFileSpaces = new ArrayList<>();

		String coreName = getLogic().gridLogic().getNodeName();
		String coreGridWebUri = getLogic().gridLogic().getCoreUrl();

		List<Consumer<Runnable>> tasks = new ArrayList<>();
		// The filespace check is always added, so there is always at least one task and the
		// counter never starts at zero.
		tasks.add(done -> {
			LOG.info("[%s] checking filespaces", worker.getWorkerName());
			worker.checkAllFileSpaces(response -> {
				for (FileSpaceAdto fs : response) {
					result.brokenFileSpaces.add(error("gridFileSpaceBroken", fs.getFileSpaceDescription(), fs.statusDetail));
				}
				LOG.info("[%s] completed filespace check", worker.getWorkerName());
				done.run();
			});
		});
		// The core URL check applies only when a core URL exists and the worker serves downloads
		// or exports. Otherwise the result is marked unconfigured and no task is added.
		if (getLogic().gridLogic().getCoreUrl() != null && (worker.isDownloadServer() || worker.isExportServer())) {
			tasks.add(done -> {
				LOG.info("[%s] checking core web uri", worker.getWorkerName());
				worker.checkCoreGridWebUri(response -> {
					// The worker echoes what it received from the core URL. An empty reply means
					// the check failed, and a name other than this core's means the URL reaches a
					// different node.
					if (StringUtil.isEmpty(response)) {
						result.coreWebUriResult = error("gridCoreCheckFailed", coreGridWebUri);
					} else if (!StringUtil.areEqual(response, coreName)) {
						result.coreWebUriResult = error("gridCoreWrongResponse", coreGridWebUri, response, worker.getWorkerName());
					} else {
						result.coreWebUriResult = success("gridStatusSuccess");
					}
					LOG.info("[%s] finished checking core web uri", worker.getWorkerName());
					done.run();
				});
			});
		} else {
			LOG.info("[%s] core web uri not required", worker.getWorkerName());
			result.coreWebUriResult = unconfigured("gridStatusNotRequired");
		}

		if (!StringUtil.isEmpty(worker.getGridWebUri())) {
			tasks.add(done -> {
				LOG.info("[%s] checking worker web uri", worker.getWorkerName());
				// Queries the worker's own verify-upload endpoint and expects it to answer with
				// the worker's name. An empty reply or a different name is reported as an error
				// naming the expected worker.
				String webUri = worker.getGridWebUri();
				HttpUtil.getContentAsString(webUri + (webUri.endsWith("/") ? "" : "/") + "api-upload/agent-async/verify-upload", 256, 3, TimeUnit.SECONDS, response -> {
					if (StringUtil.isEmpty(response)) {
						result.workerWebUriResult = error("gridWorkerCheckFailed", worker.getGridWebUri());
					} else if (!StringUtil.areEqual(response, worker.getWorkerName())) {
						result.workerWebUriResult = error("gridWorkerWrongResponse", worker.getGridWebUri(), response, worker.getWorkerName());
					} else {
						result.workerWebUriResult = success("gridStatusSuccess");
					}
					LOG.info("[%s] finished checking worker web uri", worker.getWorkerName());
					done.run();
				});
			});
		} else {
			LOG.info("[%s] worker web uri missing", worker.getWorkerName());
			// A missing web URI is an error for a download server, which depends on it, but only a
			// warning for other roles.
			if (worker.isDownloadServer()) {
				result.workerWebUriResult = error("gridWorkerCheckFailed", worker.getGridWebUri());
			} else {
				result.workerWebUriResult = warning("gridWorkerNoWebUrl");
			}
		}

		AtomicInteger count = new AtomicInteger(tasks.size());
		// Tasks are started one by one here, but their callbacks may complete in any order, so the
		// atomic decrement lets only the final one resume the response.
		tasks.forEach(task -> task.accept(() -> {
			if (count.decrementAndGet() == 0) {
				async.resume(result);
			}
		}));
	}

	@GET
	@Path("worker/{id}/logs")
	public Response getWorkerLogs(@PathParam("id") long id) {
		// Logs are fetched from the worker directly, so only connected workers can be asked.
		GridWorkerController worker = getLogic().gridLogic().getWorker(id);
		if (worker == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		InputStream input;
		try {
			// The grid auth header is sent so the worker accepts a support request coming from the
			// core.
			input = HttpUtil.getContentAsInputStream(worker.getGridWebUri() + "/api/support/logfile/grid", getLogic().gridLogic().getGridAuthHeader(), 30, TimeUnit.SECONDS);
		} catch (IOException e) {
			LOG.error(e, "Worker log download failed to initiate client");
			throw badRequest("Worker log download failed to initiate client");
		}

		// The download name joins the worker name with a local timestamp in yyyyMMdd_HHmmss form.
		// The same name without ".zip" is recorded in the audit entry. A new SimpleDateFormat is
		// made per call because that class is not thread-safe.
		String resourceName = "grid_worker_" + worker.getWorkerName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return createFileDownloadResponseWithAuditTemplateAndParams(input,
				resourceName + ".zip",
				AuditTemplateType.GRID_WORKER_LOGS_DOWNLOADED,
				worker.getWorkerName(),
				resourceName);
	}

	@GET
	@Path("core/{id}/logs")
	public Response getCoreLogs(@PathParam("id") long id) {
		GridCore core;
		// Unlike worker logs, core logs only need a stored core with a web address. The core does
		// not have to be connected through a controller.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			core = ctxt.db.gridCore.find(id);
		}
		if (core == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		if (StringUtil.isEmpty(core.getWebAddress())) {
			throw badRequest("Cannot download logs for core without configured web address");
		}

		InputStream input;
		try {
			input = HttpUtil.getContentAsInputStream(core.getWebAddress() + "/api/support/logfile/grid", getLogic().gridLogic().getGridAuthHeader(), 30, TimeUnit.SECONDS);
		} catch (IOException e) {
			LOG.error(e, "Core log download failed to initiate client");
			throw badRequest("Core log download failed to initiate client");
		}

		String resourceName = "grid_core_" + core.getName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return createFileDownloadResponseWithAuditTemplateAndParams(input,
				resourceName + ".zip",
				AuditTemplateType.GRID_CORE_LOGS_DOWNLOADED,
				core.getName(),
				resourceName);
	}

	@GET
	@Path("status/cores")
	public List<GridCoreStatusAdto> getCores() {
		return getLogic().gridLogic().getCoreStatus(hasPermission(PssPermission.GRID_CONFIG_VIEW), hasPermission(PssPermission.GRID_CONFIG_EDIT));
	}

	@Path("core/{id}/config")
	@GET
	@PssPermissionRequired(PssPermission.GRID_CONFIG_VIEW)
	public GridCoreAdto getCoreConfig(@PathParam("id") long id) {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			GridCore core = ctxt.db.gridCore.find(id);
			if (core == null) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			// The online flag comes from the grid logic's live view, while everything else comes
			// from the stored record.
			boolean online = getLogic().gridLogic().isCoreOnline(core.getId());
			return new GridCoreAdto(core, online, !hasPermission(PssPermission.GRID_CONFIG_EDIT));
		}
	}

	@Path("core/{id}/config")
	@PUT
	@PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
	public GridCoreAdto updateCoreConfig(@PathParam("id") long id, GridCoreAdto data) {
		// Validation, then the local properties update through handleLocalCoreUpdate, both happen
		// before the core is looked up. Both can therefore run even for an id that then gives a
		// 404.
		validateCoreConfig(data);
		try {
			getLogic().gridLogic().handleLocalCoreUpdate(data);
		} catch (IOException e) {
			LOG.error(e, "Failed to update core properties file");
			throw new PssWebApplicationException("errorGridCoreLocalUpdate");
		}
		GridStandbyCoreController controller = getLogic().gridLogic().getCoreController(id);

		GridCore core;
		if (controller != null) {
			core = controller.getCore();
		} else {
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				core = ctxt.db.gridCore.find(id);
			}
		}
		if (core == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		Gson gson = MetadataGsonBuilder.createAuditGson();
		// A JSON round trip through the audit Gson yields a separate snapshot of the unmodified
		// core. The changes below are applied to the original, and the two are then compared for
		// the audit entry.
		GridCore coreClone = gson.fromJson(gson.toJson(core), GridCore.class);

		boolean updated = false;
		boolean wsAddressUpdated = false;
		if (!StringUtil.areEqual(core.getName(), data.name)) {
			core.setName(data.name);
			updated = true;
		}
		if (core.isPrimaryNode() != data.primary) {
			core.setPrimaryNode(data.primary);
			updated = true;
			if (controller != null) {
				// A connected standby core is told about a change in its primary flag as soon as
				// the change is detected.
				controller.propertiesUpdated(data.primary);
			}
		}
		if (!StringUtil.areEqual(core.getWsAddress(), data.wsAddress)) {
			// A new websocket address is test-connected only when the core is online. Connection
			// failure and reaching a different core abort the update. Any other result falls
			// through and the address is accepted, as it is for offline cores.
			if (getLogic().gridLogic().isCoreOnline(core.getId())) {
				GridMasterVerifyConnectResult connectResult = getLogic().gridLogic().canConnectToWsAddress(data.wsAddress, core.getId());
				switch (connectResult) {
					case FAILURE:
						throw new PssWebApplicationException("errorGridCoreWsAddressCantConnect");
					case CONNECTED_WRONG_ID:
						throw new PssWebApplicationException("errorGridCoreWsAddressDifferentCore");
				}
			}
			core.setWsAddress(data.wsAddress);
			updated = true;
			wsAddressUpdated = true;
		}
		if (!StringUtil.areEqual(core.getWebAddress(), data.webAddress)) {
			core.setWebAddress(data.webAddress);
			updated = true;
		}

		if (updated) {
			try {
				getLogic().auditLogic().auditDifference(coreClone, core, getAuditSession(), AuditEntry.EventType.GRID_CORE_CONFIG_CHANGE);
			} catch (Throwable t) {
				LOG.error(t, "Failed to audit changes to grid core.");
			}
		}

		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			// The core is written and committed even when no field changed.
			ctxt.db.gridCore.update(core);
			ctxt.commit();
		}
		// Workers get the recalculated addresses only after the new websocket address is
		// committed.
		if (wsAddressUpdated) {
			getLogic().gridLogic().recalculateWsAddressesAndSendToWorkers();
		}

		return new GridCoreAdto(core, getLogic().gridLogic().isCoreOnline(id), !hasPermission(PssPermission.GRID_CONFIG_EDIT));
	}

	/**
	 * The websocket address is required and must parse as a URI with scheme "ws" in any case, so
	 * "wss" is rejected. The web address is optional, and when present it only has to parse as a
	 * URI.
	 */
	private static void validateCoreConfig(GridCoreAdto adto) {
		String wsAddress = adto.wsAddress;
		if (StringUtil.isEmpty(wsAddress)) {
			throw new PssWebApplicationException("errorGridCoreWsAddressEmpty");
		}
		try {
			URI uri = new URI(wsAddress);
			if (!StringUtil.areEqualIgnoringCase("ws", uri.getScheme())) {
				throw new PssWebApplicationException("errorGridCoreWsAddressInvalidScheme");
			}
		} catch (URISyntaxException e) {
			throw new PssWebApplicationException("errorGridCoreWsAddressInvalidUri");
		}
		if (!StringUtil.isEmpty(adto.webAddress)) {
			try {
				new URI(adto.webAddress);
			} catch (URISyntaxException e) {
				throw new PssWebApplicationException("errorGridCoreWebAddressInvalidUri");
			}
		}
	}

	@Path("core/{id}")
	@DELETE
	@PssPermissionRequired(PssPermission.GRID_CONFIG_EDIT)
	public void forgetCore(@PathParam("id") long id) {
		// A controller exists only while the core is connected, and connected cores cannot be
		// forgotten.
		GridStandbyCoreController core = getLogic().gridLogic().getCoreController(id);
		if (core != null) {
			LOG.error("Cannot delete core %s because it is currently connected to the grid", core.getName());
			throw badRequest("Core is currently connected to the grid");
		}

		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			GridCore gm = ctxt.db.gridCore.find(id);
			if (gm == null) {
				ctxt.commit();
				LOG.info("Core with id %s does not exist in database", id);
				throw notFound();
			}

			// Detaches the core from every worker's core set before deleting it, so no worker
			// keeps a link to the removed core. A worker's set is saved only when removal actually
			// changed it.
			for (GridWorker worker : ctxt.db.gridWorker.findAll()) {
				Set<GridCore> workerCores = worker.getCores();
				if (workerCores.remove(gm)) {
					worker.setCores(workerCores);
				}
			}
			auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), AuditTemplateType.GRID_CORE_FORGET, gm.getName());
			ctxt.db.gridCore.delete(gm);
			ctxt.commit();
		}
	}

}
