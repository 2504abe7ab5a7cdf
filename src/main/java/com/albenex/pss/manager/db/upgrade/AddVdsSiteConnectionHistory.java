/*
 * Upgrade step whose only change is naming vds_site_connection_history as a newly added schema
 * object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddVdsSiteConnectionHistory extends AbstractUpgrader {
    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("vds_site_connection_history");
    }
}
