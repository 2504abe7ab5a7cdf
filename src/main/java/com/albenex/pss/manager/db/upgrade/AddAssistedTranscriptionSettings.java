/*
 * Upgrade step that supplies one default for settings.assisted_transcription_settings, built from
 * a freshly constructed AssistedTranscriptionSettings serialized to JSON with Gson.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.AssistedTranscriptionSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddAssistedTranscriptionSettings extends SimpleUpgrader {
    public AddAssistedTranscriptionSettings() {
        // The default follows whatever the no-argument constructor sets, so changing those
        // defaults changes what this upgrade supplies.
        super(new DefaultValueSet.DefaultValueEntry("settings",
                "assisted_transcription_settings",
                SqlUtil.sqlString(new Gson().toJson(new AssistedTranscriptionSettings()))));
    }
}
