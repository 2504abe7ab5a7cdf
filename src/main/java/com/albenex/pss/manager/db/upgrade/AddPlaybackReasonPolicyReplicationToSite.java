/*
 * Schema upgrade adding configuration.playback_reason_policy_hash, defaulting to the quoted
 * empty-string SQL literal '' rather than null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPlaybackReasonPolicyReplicationToSite extends SimpleUpgrader {

    public AddPlaybackReasonPolicyReplicationToSite() {
        super(
                new DefaultValueSet.DefaultValueEntry("configuration", "playback_reason_policy_hash", "''")
        );
    }

}
