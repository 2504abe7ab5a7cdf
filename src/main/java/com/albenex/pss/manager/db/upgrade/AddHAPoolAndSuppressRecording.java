/*
 * Supplies two device_profile defaults: ya_holster_aware_pool is false, and suppress_recording_ms
 * is 750, a Long holding milliseconds.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddHAPoolAndSuppressRecording extends SimpleUpgrader {
    public AddHAPoolAndSuppressRecording() {
        super(new DefaultValueEntry("device_profile", "ya_holster_aware_pool", false),
                new DefaultValueEntry("device_profile", "suppress_recording_ms", 750L));
    }
}
