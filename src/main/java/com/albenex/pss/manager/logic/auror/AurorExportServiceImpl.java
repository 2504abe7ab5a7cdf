package com.albenex.pss.manager.logic.auror;

import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.logic.auror.dto.DraftEventDto;
import com.albenex.pss.manager.logic.export.OffsiteExportService;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Sends the files of one export job to Auror: a draft event is created for the job's incident (at
 * the Auror site the incident's site field names), and each file is added to it and uploaded to
 * the address Auror gives for it.
 */
public class AurorExportServiceImpl implements OffsiteExportService {

    private final Logic logic;
    private final ExportJob job;
    private AurorSession session;

    public AurorExportServiceImpl(Logic logic, ExportJob job) {
        this.logic = logic;
        this.job = job;
    }

    @Override
    public void init() throws IOException {
        ExportProfileAurorConfig config = job.getProfile().asAurorConfig();
        if (config == null) {
            throw new IOException("The export profile has no Auror configuration");
        }
        session = ResultHandler.await(r -> logic.aurorLogic().getSession(false, job, config, r), "Auror");
        DraftEventDto draft = new DraftEventDto();
        draft.siteId = siteOf(logic.getIncident(job.getIncident().getId()));
        DraftEventDto event = ResultHandler.await(r -> logic.aurorLogic().createDraftEvent(session, draft, 0, r), "Auror");
        session.setEvent(event.id, event.siteId != null ? event.siteId : draft.siteId, event.files);
    }

    /** The value of the incident's Auror site field; null when it has none. */
    private String siteOf(Incident incident) {
        String fieldId = logic.getInitSettings().getAurorSiteIdFieldIdentifier();
        if (incident == null || StringUtil.isEmpty(fieldId)) {
            return null;
        }
        return incident.getProperties().entrySet().stream()
                .filter(f -> StringUtil.areEqual(fieldId, f.getKey().getName()))
                .map(f -> CustomFields.toString(f.getKey(), f.getValue()))
                .findFirst().orElse(null);
    }

    @Override
    public void copyFileToExportDir(ExportJob job, File f, String targetFileName, ExportArtefactMetadata metadata) throws IOException {
        try {
            logic.aurorLogic().uploadFile(session, f, targetFileName, metadata);
        } catch (RuntimeException e) {
            // the upload's wrappers name only the step; the job is failed with Auror's answer
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            throw new IOException("Uploading " + targetFileName + " to Auror failed: " + cause.getMessage(), e);
        }
    }

    @Override
    public void copyStreamToExportDir(ExportJob job, InputStream stream, String targetFileName, String fileHash, long size,
            ExportArtefactMetadata metadata) throws IOException {
        File file = File.createTempFile("auror-", ".upload");
        try {
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            copyFileToExportDir(job, file, targetFileName, metadata);
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }

    @Override
    public void deleteTargetFile(ExportJob job, String targetFileName) throws IOException {
        throw new IOException("Files cannot be deleted from an Auror event");
    }

    @Override
    public boolean supportsNestedFolders() {
        return false;
    }

    @Override
    public void finalise() {
        // the event keeps the files as they were added
    }

    @Override
    public void shutdown() {
        close();
    }

    @Override
    public void close() {
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
