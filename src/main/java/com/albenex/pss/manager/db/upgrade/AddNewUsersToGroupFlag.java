/*
 * Schema upgrade adding pss_group.add_new_users_to_this_group with default false as its single
 * default entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddNewUsersToGroupFlag extends SimpleUpgrader {

    public AddNewUsersToGroupFlag(DefaultValueSet.DefaultValueEntry...value_entries) {
        super(
                new DefaultValueSet.DefaultValueEntry("pss_group", "add_new_users_to_this_group", false)
        );
    }

}
