/*
 * Upgrade step with no column defaults whose only change is declaring download_checksum as an
 * added schema object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDownloadChecksum extends SimpleUpgrader {
    public AddDownloadChecksum() {
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("download_checksum");
    }
}
