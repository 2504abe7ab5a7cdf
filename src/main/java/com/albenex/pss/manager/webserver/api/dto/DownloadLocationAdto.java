package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for a place footage was downloaded at (a dock controller).
 */
public class DownloadLocationAdto {

    public String name;

    public DownloadLocationAdto() {
    }

    public DownloadLocationAdto(String name) {
        this.name = name;
    }
}
