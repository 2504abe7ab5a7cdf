/*
 * Connects the offsite export service contract to Box. init opens a BoxSession from the job
 * profile's Box config and keeps its client, and each copy or delete passes that client to the
 * shared BoxExportLogic. init must run before any copy or delete, because the client is null until
 * then; close and shutdown release the session.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BoxExportServiceImpl implements OffsiteExportService {

	private final static Log LOG = Log.makeLog();

	private final Logic logic;
	private final ExportJob job;
	private BoxSession boxSession;
	private BoxClient boxClient;

	public BoxExportServiceImpl(Logic logic, ExportJob job) throws IOException {
		this.logic = logic;
		this.job = job;
	}

	@Override
	public void init() throws IOException {
		boxSession = new BoxSession(logic);
		boxClient = boxSession.startSession(job.getProfile().asBoxConfig());
	}

	@Override
	public void copyFileToExportDir(ExportJob job, File f, String targetFileName, ExportArtefactMetadata metadata) throws IOException, InterruptedException {
		logic.boxExportLogic().copyFileToExportDir(boxClient, job, f, targetFileName);
	}

	@Override
	public void copyStreamToExportDir(ExportJob job, InputStream stream, String targetFileName, String fileHash, long size, ExportArtefactMetadata metadata)
			throws IOException, InterruptedException {
		// The size argument is not forwarded, so streamed uploads always use the single-request
		// upload.
		logic.boxExportLogic().copyStreamToExportDir(boxClient, job, stream, targetFileName, fileHash);
	}

	@Override
	public void deleteTargetFile(ExportJob job, String targetFileName) throws IOException {
		logic.boxExportLogic().deleteTargetFile(boxClient, job, targetFileName);
	}

	@Override
	public boolean supportsNestedFolders() {
		return true;
	}

	@Override
	public void close() throws IOException {
		// The null check lets close run even when init never opened a session.
		if (boxSession != null) {
			boxSession.close();
		}
	}

	@Override
	public void finalise() {
		// no-op
	}

	@Override
	public void shutdown() throws IOException {
		LOG.info("Shutting down Box session for export %s", job.getSignature());
		close();
	}

}
