/*
 * Adds three acknowledge-time columns to pss_user_stats with a fixed placeholder default. After
 * the upgrade, it sets all three columns on every existing row to the SQL expression from D.now().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddAcknowledgeTimeColumnsToPssUserStats extends SimpleUpgrader {

    public AddAcknowledgeTimeColumnsToPssUserStats() {
        super(new DefaultValueSet.DefaultValueEntry("pss_user_stats",  "last_video_downloaded_ack_time", "'2000-01-01'"),
              new DefaultValueSet.DefaultValueEntry("pss_user_stats",  "last_import_ack_time",           "'2000-01-01'"),
              new DefaultValueSet.DefaultValueEntry("pss_user_stats",  "last_export_ack_time",           "'2000-01-01'"));
    }

    @Override
    public void doPostUpgradeOperations(final Sql sql) throws SQLException {
        // These updates are queued before the base class's post steps and overwrite the
        // placeholder default on each existing row.
        sql.addExecute("update pss_user_stats set last_video_downloaded_ack_time = "+D.now());
        sql.addExecute("update pss_user_stats set last_import_ack_time = "+D.now());
        sql.addExecute("update pss_user_stats set last_export_ack_time = "+D.now());
        super.doPostUpgradeOperations(sql);
    }

}
