/*
 * Adds the vds_site_replication_status object plus two columns: vds_site_export.incremental
 * defaulting to false and export_job.metadata_version_window_start defaulting to null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncrementalMetadataReplication extends SimpleUpgrader {
  public AddIncrementalMetadataReplication() {
    super(new DefaultValueSet.DefaultValueEntry("vds_site_export", "incremental", false),
          new DefaultValueSet.DefaultValueEntry("export_job", "metadata_version_window_start", null));
  }

  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects("vds_site_replication_status");
  }
}
