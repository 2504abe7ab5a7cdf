package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Developer "quick grid": a core with a number of workers set up for testing
 * (quickGrid.workerCount). The workers are known by the core's node name with "-qg" and their
 * number (1 based); a worker is switched on or off through its grid worker record, and a connected
 * worker is told at once.
 *
 * How the worker processes are started is left to whoever runs the quick grid.
 */
public class QuickGridLogic {
	private static final Log LOG = Log.makeLog();

	private static final String WORKER_NAME_SUFFIX = "-qg";

	private final Logic logic;
	private final GridLogic gridLogic;
	private final int workerCount;

	QuickGridLogic(Logic logic, GridLogic gridLogic, int workerCount) {
		this.logic = logic;
		this.gridLogic = gridLogic;
		this.workerCount = workerCount;
	}

	/**
	 * Records the quick grid in the init settings of this node, which becomes a core; applies
	 * after a restart. An existing quick grid is replaced only with overwriteConfig.
	 */
	public static void setupConfig(Logic logic, int workerCount, boolean overwriteConfig) throws IOException {
		InitSettings initSettings = logic.getInitSettings();
		if (!overwriteConfig && initSettings.getQuickGridWorkerCount() > 0 && initSettings.getQuickGridWorkerCount() != workerCount) {
			throw new IOException("A quick grid of " + initSettings.getQuickGridWorkerCount() + " workers is already set up");
		}
		Map<String, String> updates = new HashMap<>();
		List<String> clears = new ArrayList<>();
		if (workerCount > 0) {
			updates.put("quickGrid.workerCount", Integer.toString(workerCount));
			updates.put("grid.nodeType", GridNodeType.CORE.name());
		} else {
			clears.add("quickGrid.workerCount");
		}
		initSettings.updateSettings(updates, clears);
		LOG.info("Quick grid set up with %s workers; restart to apply", workerCount);
	}

	public int getWorkerCount() {
		return workerCount;
	}

	/** The name of the quick grid worker with the given 0-based index. */
	String getWorkerName(int index) {
		return gridLogic.getNodeName() + WORKER_NAME_SUFFIX + (index + 1);
	}

	/** Switches the quick grid worker with the given 0-based index on or off. */
	public void setState(int index, boolean enable) {
		if (index < 0 || index >= workerCount) {
			throw new IllegalArgumentException("No quick grid worker " + (index + 1));
		}
		String name = getWorkerName(index);
		Long id = null;
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			for (GridWorker worker : ctxt.db.gridWorker.findAll()) {
				if (StringUtil.areEqual(worker.getName(), name)) {
					worker.setEnabled(enable);
					ctxt.db.gridWorker.update(worker);
					id = worker.getId();
				}
			}
			ctxt.commit();
		}
		if (id == null) {
			LOG.warn("Quick grid worker %s has not connected yet", name);
			return;
		}
		GridWorkerController controller = gridLogic.getWorker(id);
		if (controller != null) {
			controller.reloadWorker();
		}
	}
}
