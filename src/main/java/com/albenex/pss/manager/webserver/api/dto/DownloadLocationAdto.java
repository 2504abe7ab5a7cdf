package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class DownloadLocationAdto {
    public H3T.DownloadLocationAdto_name name;
    public DownloadLocationAdto() {
    }
    public DownloadLocationAdto(java.lang.String p0) {
    }
}
