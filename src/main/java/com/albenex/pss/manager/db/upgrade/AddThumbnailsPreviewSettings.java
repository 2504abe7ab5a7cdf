/*
 * Adds settings.thumbnails_preview_enabled with the default "false", given as a string rather than
 * a Boolean.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddThumbnailsPreviewSettings extends SimpleUpgrader {
    public AddThumbnailsPreviewSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "thumbnails_preview_enabled", "false"));
    }
}
