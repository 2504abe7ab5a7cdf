/*
 * Adds settings.timecode_track_config and fills it with the JSON form of the default timecode
 * track settings.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.webserver.api.TimecodeTrackSettingsResource;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AddTimecodeTrackConfigToSettings extends SimpleUpgrader {
    public AddTimecodeTrackConfigToSettings() {
        // The empty SQL string literal is only a placeholder. The post phase overwrites it on
        // every settings row.
        super(new DefaultValueSet.DefaultValueEntry("settings", "timecode_track_config", "''"));
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        // There is no where clause, so every settings row receives the same JSON. The parameter is
        // set right after the statement is queued.
        PreparedStatement stmt = sql.addPreparedExecute("update settings set timecode_track_config = ?");
        stmt.setString(1, MetadataGsonBuilder.createSimpleGson().toJson(TimecodeTrackSettingsResource.createDefault()));

        // The parent's post operations run after the update is queued, not before it as in
        // AddSignatureVerification and AddUsbLedsEnabledToDeviceProfile.
        super.doPostUpgradeOperations(sql);
    }
}
