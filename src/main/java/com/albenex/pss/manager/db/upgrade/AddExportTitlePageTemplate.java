/*
 * Upgrade step that gives export_profile export_title_page_template a null default and does
 * nothing else.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportTitlePageTemplate extends SimpleUpgrader {

    public AddExportTitlePageTemplate() {
        super(new DefaultValueSet.DefaultValueEntry("export_profile", "export_title_page_template", null));
    }
}
