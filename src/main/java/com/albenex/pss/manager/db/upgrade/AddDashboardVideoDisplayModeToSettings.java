/*
 * Defaults settings.dashboard_video_display_mode to the ordinal of VideoDisplayMode.LIST.
 * Reordering that enum's constants would change which mode the stored number means.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDashboardVideoDisplayModeToSettings extends SimpleUpgrader
{
    public AddDashboardVideoDisplayModeToSettings()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("settings","dashboard_video_display_mode", Settings.VideoDisplayMode.LIST.ordinal())
        );
    }
}
