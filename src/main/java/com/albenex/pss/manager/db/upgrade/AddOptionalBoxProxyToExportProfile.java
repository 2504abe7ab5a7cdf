/*
 * Schema upgrade adding box_proxy_host and box_proxy_port to export_profile, both with null
 * defaults, so existing profiles get no proxy host or port.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddOptionalBoxProxyToExportProfile extends SimpleUpgrader {

    public AddOptionalBoxProxyToExportProfile() {
        super(
                new DefaultValueSet.DefaultValueEntry("export_profile", "box_proxy_host", null),
                new DefaultValueSet.DefaultValueEntry("export_profile", "box_proxy_port", null)
        );
    }

}
