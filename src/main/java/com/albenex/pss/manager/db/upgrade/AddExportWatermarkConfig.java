/*
 * Upgrade step that defaults settings watermark_exports to true and then adds a content flag to
 * existing video export jobs.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddExportWatermarkConfig extends SimpleUpgrader {
    public AddExportWatermarkConfig() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "watermark_exports", true));        
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        // Sets bit 128 in content_flags, keeping the other bits, on jobs whose profile is the
        // VIDEO_DVD or VIDEO_MP4 ordinal; for example, flags 3 become 131.
        sql.addExecute("update export_job set content_flags = content_flags | 128 where profile in (" 
                + ExportProfileType.VIDEO_DVD.ordinal() + "," 
                + ExportProfileType.VIDEO_MP4.ordinal() + ")");
    }
}
