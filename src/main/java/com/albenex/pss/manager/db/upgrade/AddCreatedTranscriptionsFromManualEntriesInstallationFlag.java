/*
 * Upgrade step that gives installation_flags.created_transcriptions_from_manual_entries a default
 * of the Java boolean false, with no other schema changes.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCreatedTranscriptionsFromManualEntriesInstallationFlag extends SimpleUpgrader {
    public AddCreatedTranscriptionsFromManualEntriesInstallationFlag() {
        super(new DefaultValueSet.DefaultValueEntry("installation_flags",
                "created_transcriptions_from_manual_entries",
                false));
    }
}
