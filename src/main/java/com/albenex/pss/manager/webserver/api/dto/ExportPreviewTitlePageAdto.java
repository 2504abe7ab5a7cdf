package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for a test rendering of an export's title page: the encoded image, or the reason
 * there is none.
 */
public class ExportPreviewTitlePageAdto {

    public String titlePage;
    public String error;

    public ExportPreviewTitlePageAdto() {
    }

    public ExportPreviewTitlePageAdto(String titlePage, String error) {
        this.titlePage = titlePage;
        this.error = error;
    }
}
