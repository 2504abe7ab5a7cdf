/*
 * Upgrade step adding VDS auto-fetch settings: metadata fetching defaults to off and the footage
 * mode defaults to Settings.AutoFetchFootageMode.NONE.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVdsAutoUploadSettings extends SimpleUpgrader {
    public AddVdsAutoUploadSettings() {
        // The footage mode is stored as the enum's ordinal, so reordering AutoFetchFootageMode
        // would change what already stored values mean.
        super(
                new DefaultValueSet.DefaultValueEntry(
                        "settings",
                        "vds_auto_fetch_metadata",
                        false
                ),
                new DefaultValueSet.DefaultValueEntry(
                        "settings",
                        "vds_auto_fetch_footage",
                        Settings.AutoFetchFootageMode.NONE.ordinal()
                )
        );
    }
}
