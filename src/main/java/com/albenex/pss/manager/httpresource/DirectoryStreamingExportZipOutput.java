package com.albenex.pss.manager.httpresource;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;

/**
 * Streams an export's directory to the client as a zip with its download information, auditing
 * the digest of what was sent. The name its callers use for {@link StreamingExportZipOutput}.
 */
public class DirectoryStreamingExportZipOutput extends StreamingExportZipOutput {

    public DirectoryStreamingExportZipOutput(ExportJob exportJob, Logic logic, AuditSession auditSession,
            LockedFileStoreDir dir, String fileName, String password) {
        super(exportJob, logic, auditSession, dir, fileName, password);
    }
}
