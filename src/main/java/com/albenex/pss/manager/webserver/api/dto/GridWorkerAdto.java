package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridWorker;

import java.util.List;

/**
 * Web API JSON for the configuration of a grid worker: its address, the roles it takes (media,
 * download, export, cc upload, import) with their addresses and runner counts, whether it is
 * enabled, and which cores it prefers. readonly and canPromote tell the client what the user may
 * do; warning carries a configuration warning back to the client.
 */
public class GridWorkerAdto {

    public Long id;
    public String name;
    public boolean overrideWarnings;
    public String workerGridWebUri;
    public boolean media;
    public String mediaAddress;
    public int codecServers;
    public boolean download;
    public String downloadAddress;
    public long downloadLimit;
    public boolean export;
    public int exportRunners;
    public boolean ccUpload;
    public int ccUploadRunners;
    public boolean importer;
    public int importProbeRunners;
    public int importPipeRunners;
    public boolean enabled;
    public boolean useAffinity;
    public List<GridWorkerCoreAffinityAdto> coreAffinity;
    public boolean readonly;
    public boolean canPromote;
    public ErrorAdto warning;

    public GridWorkerAdto() {
    }

    public GridWorkerAdto(GridWorker worker, boolean readonly, boolean canPromote, List<GridCore> allCores, Long myCoreId) {
        this.id = worker.getId();
        this.name = worker.getName();
        this.workerGridWebUri = worker.getGridWebUri();
        this.media = worker.isMedia();
        this.mediaAddress = worker.getMediaAddress();
        this.codecServers = worker.getCodecServers();
        this.download = worker.isDownload();
        this.downloadAddress = worker.getDownloadAddress();
        this.downloadLimit = worker.getDownloadLimit();
        this.export = worker.isExport();
        this.exportRunners = worker.getExportRunners();
        this.ccUpload = worker.isCcUpload();
        this.ccUploadRunners = worker.getCcUploadRunners();
        this.importer = worker.isImporter();
        this.importProbeRunners = worker.getImportProbeRunners();
        this.importPipeRunners = worker.getImportPipeRunners();
        this.enabled = worker.isEnabled();
        this.useAffinity = worker.isUseAffinity();
        if (allCores != null) {
            this.coreAffinity = GridWorkerCoreAffinityAdto.generate(allCores, worker.getCores(), myCoreId == null ? -1 : myCoreId);
        }
        this.readonly = readonly;
        this.canPromote = canPromote;
    }
}
