/*
 * Repository for VdsSiteExport entities, adding one method to add exports.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.vds.VdsSiteExport;

public interface VdsSiteExportRepository extends EntityRepository<VdsSiteExport> {

    void add(VdsSiteExport siteExport);
}
