package com.albenex.pss.manager.logic.evidencecom;

import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.logic.evidencecom.dto.UserInfoDto;
import com.albenex.pss.manager.logic.export.OffsiteExportService;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileEvidenceComConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.ResultHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends the files of one export job to the evidence ingestion service of the job's profile: each
 * file becomes an evidence item of the job's incident ({@link EvidenceComFileUploader}), owned by
 * the service's user whose badge number is the name of the job's creator, its content written in
 * blocks by the logic's chunk scheduler.
 */
public class EvidenceComExportServiceImpl implements OffsiteExportService {

    private final Logic logic;
    private final ExportJob job;
    private EvidenceComSession session;

    public EvidenceComExportServiceImpl(Logic logic, ExportJob job) {
        this.logic = logic;
        this.job = job;
    }

    @Override
    public void init() throws IOException {
        ExportProfileEvidenceComConfig config = job.getProfile().asEvidenceComConfig();
        if (config == null) {
            throw new IOException("The export profile has no evidence service configuration");
        }
        try {
            session = logic.evidenceComLogic().createSession(job, config);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        UserInfoDto owner = ResultHandler.await(
                r -> logic.evidenceComLogic().getUser(session, job.getCreatedBy(), 0, r), "The evidence service");
        session.setOwnerId(owner.id);
    }

    @Override
    public void copyFileToExportDir(ExportJob job, File f, String targetFileName, ExportArtefactMetadata metadata) {
        new EvidenceComFileUploader(logic, logic.evidenceComLogic().getChunkScheduler(), session)
                .uploadFile(new EvidenceComUpload(f, null, f.length(), targetFileName, metadata));
    }

    @Override
    public void copyStreamToExportDir(ExportJob job, InputStream stream, String targetFileName, String fileHash, long size,
            ExportArtefactMetadata metadata) {
        new EvidenceComFileUploader(logic, logic.evidenceComLogic().getChunkScheduler(), session)
                .uploadFile(new EvidenceComUpload(null, stream, size, targetFileName, metadata));
    }

    @Override
    public void deleteTargetFile(ExportJob job, String targetFileName) throws IOException {
        throw new IOException("Evidence items cannot be deleted from the evidence service");
    }

    @Override
    public boolean supportsNestedFolders() {
        return false;
    }

    @Override
    public void finalise() {
        // every file was completed as it was uploaded
    }

    @Override
    public void shutdown() throws IOException {
        close();
    }

    @Override
    public void close() throws IOException {
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
