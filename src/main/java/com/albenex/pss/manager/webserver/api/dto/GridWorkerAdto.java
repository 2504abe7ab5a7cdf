package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the grid worker.
 */
public class GridWorkerAdto {

    public boolean overrideWarnings;
    public String workerGridWebUri;
    public boolean media;
    public String mediaAddress;
    public int codecServers;
    public boolean download;
    public String downloadAddress;
    public boolean export;
    public int exportRunners;
    public boolean ccUpload;
    public int ccUploadRunners;
    public boolean enabled;
    public ErrorAdto warning;
}
