/*
 * Gives file_container.deletion_time_stamp the four-character string "null" as its default, not
 * the Java null that other upgraders pass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeletionTimeStampToFileContainer extends SimpleUpgrader
{
    public AddDeletionTimeStampToFileContainer()
    {
        super(new DefaultValueSet.DefaultValueEntry("file_container", "deletion_time_stamp", "null"));
    }
}
