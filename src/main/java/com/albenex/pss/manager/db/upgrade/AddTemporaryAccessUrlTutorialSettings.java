/*
 * Adds type, title and text columns to temporary_access_url. The type column defaults to "0",
 * passed as a Java string rather than a number, while title and text default to null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddTemporaryAccessUrlTutorialSettings extends SimpleUpgrader {

    public AddTemporaryAccessUrlTutorialSettings() {
        super(new DefaultValueSet.DefaultValueEntry("temporary_access_url", "type", "0"),
                new DefaultValueSet.DefaultValueEntry("temporary_access_url", "title", null),
                new DefaultValueSet.DefaultValueEntry("temporary_access_url", "text", null));
    }
}
