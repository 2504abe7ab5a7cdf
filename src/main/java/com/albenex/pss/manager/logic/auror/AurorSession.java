package com.albenex.pss.manager.logic.auror;

import com.albenex.pss.manager.logic.auror.auth.TokenService;
import com.albenex.pss.manager.logic.auror.dto.FileReferenceDto;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The clients of one export profile's connection to the Auror API, for one export job (none for
 * the site and event type syncs), and the event that the job's files go to: its id, its site and
 * the files already added to it with their upload URLs. Closing it shuts its clients down.
 */
public class AurorSession {

    private final TokenService tokenService;
    private final ExportJob exportJob;
    private final AurorService service;
    private final ExportProfileAurorConfig config;

    private String eventId;
    private String siteId;
    private final List<FileReferenceDto> filesForUpload = new ArrayList<>();

    public AurorSession(TokenService tokenService, ExportJob exportJob, AurorService service, ExportProfileAurorConfig config) {
        this.tokenService = tokenService;
        this.exportJob = exportJob;
        this.service = service;
        this.config = config;
    }

    public AurorService getService() {
        return service;
    }

    /** The export job the session uploads for; null for the syncs. */
    public ExportJob getExportJob() {
        return exportJob;
    }

    public ExportProfileAurorConfig getConfig() {
        return config;
    }

    /** The event the files go to; null until the event is set. */
    public String getEventId() {
        return eventId;
    }

    public String getSiteId() {
        return siteId;
    }

    /**
     * Sets the event the files go to, with the files already added to it (whose upload URLs are
     * used instead of adding the files again).
     */
    public synchronized void setEvent(String eventId, String siteId, List<FileReferenceDto> files) {
        this.eventId = eventId;
        this.siteId = siteId;
        filesForUpload.clear();
        if (files != null) {
            filesForUpload.addAll(files);
        }
    }

    public synchronized List<FileReferenceDto> getFilesForUpload() {
        return new ArrayList<>(filesForUpload);
    }

    /** The file of the event with this file name, or null. */
    public synchronized FileReferenceDto getFileRef(String reference) {
        for (FileReferenceDto file : filesForUpload) {
            if (StringUtil.areEqual(file.fileName, reference)) {
                return file;
            }
        }
        return null;
    }

    /** Shuts the session's clients down; calls made after this fail. */
    public void close() {
        service.shutdown();
        tokenService.shutdown();
    }

    @Override
    public String toString() {
        return "AurorSession [eventId=" + eventId + ", siteId=" + siteId + ", exportJob=" + exportJob + "]";
    }
}
