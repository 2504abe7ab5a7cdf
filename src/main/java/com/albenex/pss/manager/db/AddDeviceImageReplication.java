/*
 * Registers two defaults: false for settings.vds_replicate_device_images, and the text '' (two
 * quote characters) for configuration.device_images_hash.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceImageReplication extends SimpleUpgrader {

    public AddDeviceImageReplication() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "vds_replicate_device_images", false),
                new DefaultValueSet.DefaultValueEntry("configuration", "device_images_hash", "''")
        );
    }
}
