/*
 * Adds rtsp_outputs.tvm_panel_index with a null default, so existing outputs have no index set.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddTvmPanelRtspOutput extends SimpleUpgrader {
    public AddTvmPanelRtspOutput() {
        super(new DefaultValueSet.DefaultValueEntry("rtsp_outputs", "tvm_panel_index", null));
    }
}
