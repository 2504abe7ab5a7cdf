/*
 * Upgrade step that declares export_job_upload_files as a new object and leaves all other work to
 * AbstractUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddExportJobUploadFiles extends AbstractUpgrader {


    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("export_job_upload_files");
    }

}
