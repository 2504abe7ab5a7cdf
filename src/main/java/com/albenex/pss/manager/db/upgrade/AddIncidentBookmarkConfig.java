/*
 * Gives incident.bookmark_config a null default through the SimpleUpgrader constructor, with
 * nothing else overridden.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentBookmarkConfig extends SimpleUpgrader {
    public AddIncidentBookmarkConfig() {
        super(new DefaultValueEntry("incident", "bookmark_config", null));
    }
}
