/*
 * Streams a directory as a zip archive to an HTTP response, hashing every byte sent, then records
 * that hash in the audit log as an export download event. One extra entry, downloadInfo.txt, is
 * appended after the directory's files. The constructor always passes true for includeDirs, so
 * entry names keep their paths relative to the directory.
 */
package com.albenex.pss.manager.httpresource;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.DigestController;

import jakarta.ws.rs.WebApplicationException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.util.Date;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

/**
 * Takes a directory, compresses it and writes to a GET response.
 * Records a digest of the downloaded data in the audit log.
 */
public class StreamingExportZipOutput extends StreamingZipOutput {

    ExportJob exportJob;
    Logic logic;
    AuditSession auditSession;
    String fileName;

    public StreamingExportZipOutput(ExportJob exportJob, Logic logic, AuditSession auditSession, LockedFileStoreDir dir, final String fileName, String password) {
        super(dir, password, true);
        this.exportJob = exportJob;
        this.logic = logic;
        this.auditSession = auditSession;
        this.fileName = fileName;
    }

    public void write(OutputStream output) throws IOException, WebApplicationException {
        Digest.DigestType digestType = DigestController.DEFAULT_DIGEST_TYPE;
        // The digester sits between the zip writer and the response, so the hash covers the exact
        // bytes the client receives, including zip headers and the central directory.
        try (DigestOutputStream dos = new DigestOutputStream(output, DigestController.createDigester(digestType))) {
            super.write(dos);
            // Read only after super.write returns, once the zip stream has been closed and all its
            // bytes have passed through; if writing throws, nothing is logged.
            Digest digest = new Digest(digestType, dos.getMessageDigest().digest());
            logic.log(AuditLog.exportEvent(AuditEntry.EventType.EXPORT_DOWNLOAD_DIGEST, auditSession, exportJob, "Download digest "+fileName+" "+digest, digest));
        }
    }
    
    protected void writeDownloadInfo(ZipOutputStream zos) throws IOException {
        // Reuses the parent's shared parameters, so this entry gets the same encryption settings;
        // the name and size set here overwrite those left by the last file.
        zipParameters.setFileNameInZip("downloadInfo.txt");
        byte[] downloadInfo =
                String.format(
                        "File: %s\n"+
                        "Export: %s\n"+
                        "Downloaded by: %s\n"+
                        "Download time: %s\n",
                        fileName,
                        exportJob.getSignature(),
                        auditSession,
                        new Date()
                        ).getBytes(StandardCharsets.UTF_8);
        // Uses the UTF-8 byte count, which differs from the character count when the file name or
        // session text is not ASCII.
        zipParameters.setEntrySize(downloadInfo.length);
        zos.putNextEntry(zipParameters);
        zos.write(downloadInfo);
        zos.closeEntry();
    }

}
