/*
 * Reads grid status by merging the live controllers held by GridLogic with records read through a
 * read-only database context, preferring a controller's live status and falling back to a
 * disconnected status built from the record. Edits go through a writable context and are committed
 * before anything else is told about them. A core's own edit then rewrites the core settings file
 * when its primary flag flipped and recalculates the websocket addresses sent to workers. A worker
 * edit makes that worker's live controller reload.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.GridCoreAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridSummaryStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerCoreAffinityAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The configuration side of the active core: the status of the workers and cores recorded in the
 * database merged with the live connections, and the edits of worker and core records.
 */
public class GridConfigLogic {
	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private final GridLogic gridLogic;

	GridConfigLogic(Logic logic, GridLogic gridLogic) {
		this.logic = logic;
		this.gridLogic = gridLogic;
	}

	GridSummaryStatusAdto getSummaryStatus() {
		// The summary carries worker statuses without configuration detail or delete rights, plus
		// GridLogic's restart-required flag.
		return new GridSummaryStatusAdto(getWorkerStatus(false, false), gridLogic.isRestartRequired());
	}

	/** The live status of a connected worker, else the stored record as disconnected; null when unknown. */
	GridWorkerStatusAdto getWorkerStatus(long id, boolean canViewConfig, boolean canDelete) {
		GridWorkerController controller = gridLogic.getWorker(id);
		if (controller != null) {
			GridWorkerStatusAdto status = controller.getWorkerStatus(canViewConfig);
			if (status != null) {
				// A connected worker is never offered for deletion, whatever canDelete the caller
				// passed.
				status.canDelete = false;
				return status;
			}
		}
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			GridWorker worker = ctxt.db.gridWorker.find(id);
			return worker == null ? null : GridWorkerStatusAdto.createDisconnected(worker, canViewConfig, canDelete);
		}
	}

	/**
	 * Every stored worker, live or not, then the connected workers that have no record yet.
	 */
	List<GridWorkerStatusAdto> getWorkerStatus(boolean canViewConfig, boolean canDelete) {
		List<GridWorkerStatusAdto> result = new ArrayList<>();
		// The live list is taken before the database read and may be null, which the check below
		// handles.
		List<GridWorkerController> live = gridLogic.workerListSnapshot();
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			for (GridWorker worker : ctxt.db.gridWorker.findAll()) {
				GridWorkerController controller = gridLogic.getWorker(worker.getId());
				// A controller that exists but returns no status is treated the same as no
				// controller: the worker shows as disconnected.
				GridWorkerStatusAdto status = controller == null ? null : controller.getWorkerStatus(canViewConfig);
				if (status == null) {
					status = GridWorkerStatusAdto.createDisconnected(worker, canViewConfig, canDelete);
				}
				result.add(status);
			}
		}
		if (live != null) {
			for (GridWorkerController controller : live) {
				// A controller with a null id has no stored record, so the database loop above
				// could not have listed it.
				if (controller.getId() == null) {
					GridWorkerStatusAdto status = controller.getWorkerStatus(canViewConfig);
					if (status != null) {
						result.add(status);
					}
				}
			}
		}
		return result;
	}

	/** This core, the connected standby cores and the stored cores that are offline. */
	List<GridCoreStatusAdto> getMasterStatus(boolean canViewConfig, boolean canEditConfig) {
		List<GridCoreStatusAdto> result = new ArrayList<>();
		Long myId = gridLogic.getCoreId();
		for (GridCore core : getMasters()) {
			GridStandbyCoreController controller = gridLogic.getCoreController(core.getId());
			GridCoreStatusAdto status;
			if (controller != null) {
				status = controller.getStatus(canViewConfig);
			} else {
				status = GridCoreStatusAdto.createDisconnected(core, canViewConfig, canEditConfig);
				// With no controller, the record matching this core's own id is marked ACTIVE and
				// not deletable instead of being left as disconnected.
				if (myId != null && myId.longValue() == core.getId()) {
					status.state = GridMasterState.ACTIVE;
					status.canDelete = false;
				}
			}
			result.add(status);
		}
		return result;
	}

	List<GridCore> getMasters() {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.gridCore.findAll();
		}
	}

	/** Stores the edit of this core's own record. */
	void handleLocalMasterUpdate(GridCoreAdto data) throws IOException {
		Long myId = gridLogic.getCoreId();
		if (myId == null) {
			throw new IOException("This core has no id");
		}
		boolean primaryChanged;
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			GridCore me = ctxt.db.gridCore.find(myId.longValue());
			if (me == null) {
				throw new IOException("Core " + myId + " is not recorded");
			}
			// The flag is compared before the setter below overwrites it, otherwise the change
			// would never be seen.
			primaryChanged = me.isPrimaryNode() != data.primary;
			me.setName(data.name);
			me.setPrimaryNode(data.primary);
			me.setWsAddress(data.wsAddress);
			me.setWebAddress(data.webAddress);
			ctxt.db.gridCore.update(me);
			ctxt.commit();
		}
		// The settings file is written only after the commit succeeded, and only when the primary
		// flag actually changed.
		if (primaryChanged) {
			gridLogic.writeCoreSettingsFile(myId, data.primary);
		}
		// Runs after every edit, even when no address changed, so workers always receive the
		// addresses derived from the committed record.
		gridLogic.recalculateWsAddressesAndSendToWorkers();
	}

	/**
	 * Copies the edited roles onto the worker's record; false when there is no such worker.
	 */
	boolean updateGridWorker(long id, GridWorkerAdto data, AuditSession auditSession) {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			GridWorker worker = ctxt.db.gridWorker.find(id);
			if (worker == null) {
				return false;
			}
			worker.setGridWebUri(data.workerGridWebUri);
			worker.setEnabled(data.enabled);
			worker.setMedia(data.media);
			worker.setMediaAddress(data.mediaAddress);
			worker.setCodecServers(data.codecServers);
			worker.setDownload(data.download);
			worker.setDownloadAddress(data.downloadAddress);
			worker.setExport(data.export);
			worker.setExportRunners(data.exportRunners);
			worker.setCcUpload(data.ccUpload);
			worker.setCcUploadRunners(data.ccUploadRunners);
			worker.setDownloadLimit(data.downloadLimit);
			worker.setImporter(data.importer);
			worker.setImportProbeRunners(data.importProbeRunners);
			worker.setImportPipeRunners(data.importPipeRunners);
			worker.setUseAffinity(data.useAffinity);
			// A null affinity list keeps the worker's current cores. Otherwise the set is replaced
			// by the cores flagged with affinity that are still found; unflagged or unknown ids
			// are dropped without an error, so a list with no flagged cores clears the set.
			if (data.coreAffinity != null) {
				Set<GridCore> cores = new HashSet<>();
				for (GridWorkerCoreAffinityAdto affinity : data.coreAffinity) {
					GridCore core = affinity.affinity ? ctxt.db.gridCore.find(affinity.masterId) : null;
					if (core != null) {
						cores.add(core);
					}
				}
				worker.setCores(cores);
			}
			ctxt.db.gridWorker.update(worker);
			ctxt.commit();
			LOG.info("Grid worker %s updated by %s", worker.getName(), auditSession);
		}
		// The reload happens after the commit and outside the context, so a connected worker's
		// controller sees the stored values; an unconnected worker has nothing to reload.
		GridWorkerController controller = gridLogic.getWorker(id);
		if (controller != null) {
			controller.reloadWorker();
		}
		return true;
	}
}
