/*
 * Schema upgrade adding settings.playback_reason_required_secs_since_recorded with a null default,
 * its only entry for SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPlaybackReasonPolicy extends SimpleUpgrader {
    public AddPlaybackReasonPolicy() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "playback_reason_required_secs_since_recorded", null)
        );
    }
}
