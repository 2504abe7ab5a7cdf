package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.grid.GridWorkerState;
import com.albenex.pss.manager.model.GridWorker;

/**
 * Web API JSON for the grid worker status: the worker's record (id, name, roles), its connection
 * state and version, and an error reported by the worker.
 */
public class GridWorkerStatusAdto {

    public Long id;
    public String name;
    public GridWorkerState state;
    public String version;
    public String error;
    public boolean enabled;
    public boolean media;
    public boolean download;
    public boolean export;
    public boolean importer;
    public boolean ccUpload;
    public boolean boundaryService;
    public boolean canViewConfig;
    public boolean canDelete;

    /** The status of a worker that is not connected: DISCONNECTED. */
    public static GridWorkerStatusAdto createDisconnected(GridWorker worker, boolean canView, boolean canDelete) {
        GridWorkerStatusAdto adto = new GridWorkerStatusAdto();
        adto.setWorker(worker);
        adto.state = GridWorkerState.DISCONNECTED;
        adto.canViewConfig = canView;
        adto.canDelete = canDelete;
        return adto;
    }

    /** Copies the record's id, name and roles. */
    public void setWorker(GridWorker worker) {
        if (worker == null) {
            return;
        }
        id = worker.getId();
        name = worker.getName();
        enabled = worker.isEnabled();
        media = worker.isMedia();
        download = worker.isDownload();
        export = worker.isExport();
        importer = worker.isImporter();
        ccUpload = worker.isCcUpload();
    }
}
