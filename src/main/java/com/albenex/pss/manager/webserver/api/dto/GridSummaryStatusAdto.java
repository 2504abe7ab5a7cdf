package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.grid.GridWorkerState;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Web API JSON for the grid status summary shown above the worker list: how many workers there
 * are and how many are in each state, and whether the core must be restarted for configuration
 * changes to apply.
 */
public class GridSummaryStatusAdto {

    public int workerCount;
    public Map<GridWorkerState, Integer> workersByState = new EnumMap<>(GridWorkerState.class);
    public boolean restartRequired;

    public GridSummaryStatusAdto() {
    }

    /** Counts the given workers (null for none) by state. */
    public GridSummaryStatusAdto(List<GridWorkerStatusAdto> workers, boolean restartRequired) {
        this.restartRequired = restartRequired;
        if (workers != null) {
            for (GridWorkerStatusAdto worker : workers) {
                workerCount++;
                if (worker.state != null) {
                    workersByState.merge(worker.state, 1, Integer::sum);
                }
            }
        }
    }
}
