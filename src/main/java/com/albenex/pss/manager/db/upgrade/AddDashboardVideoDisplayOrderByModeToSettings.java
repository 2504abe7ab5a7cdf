/*
 * Defaults settings.dashboard_video_order_by_mode to the ordinal of
 * VideoFileSortOrder.STARTTIME_DESC. The stored number follows declaration order, so inserting
 * constants before it would shift the value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDashboardVideoDisplayOrderByModeToSettings extends SimpleUpgrader
{
    public AddDashboardVideoDisplayOrderByModeToSettings()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("settings","dashboard_video_order_by_mode", VideoFileSortOrder.STARTTIME_DESC.ordinal())
        );
    }
}
