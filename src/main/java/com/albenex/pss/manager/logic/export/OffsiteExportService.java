package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.export.ExportArtefactMetadata;
import com.albenex.pss.manager.model.ExportJob;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An off-site store (a cloud service) an export job writes its files to instead of an export
 * directory. The service is made for one job: init opens the connection, the copy and delete calls
 * write into the job's target folder, finalise ends a successful export, close (or shutdown, when the
 * server stops) releases the connection.
 */
public interface OffsiteExportService extends Closeable {

    /** Opens the connection to the service. */
    void init() throws IOException;

    /** Stores a local file under the target name (a path relative to the job's folder). */
    void copyFileToExportDir(ExportJob job, File f, String targetFileName, ExportArtefactMetadata metadata)
            throws IOException, InterruptedException;

    /** Stores the stream's content under the target name; the hash and size are of the content. */
    void copyStreamToExportDir(ExportJob job, InputStream stream, String targetFileName, String fileHash, long size,
            ExportArtefactMetadata metadata) throws IOException, InterruptedException;

    /** Deletes a file stored earlier under the target name. */
    void deleteTargetFile(ExportJob job, String targetFileName) throws IOException;

    /** Whether target names may contain folders. */
    boolean supportsNestedFolders();

    /** Ends a successful export (after the last file was stored). */
    void finalise();

    /** Releases the connection because the server is stopping. */
    void shutdown() throws IOException;
}
