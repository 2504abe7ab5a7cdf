/*
 * Upgrade step adding deletion_request_time_stamp to video_file, defaulting to null so existing
 * files carry no deletion request.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVideoFileRequestDeletionTimestamp extends SimpleUpgrader {
    public AddVideoFileRequestDeletionTimestamp() {
        super(
           new DefaultValueSet.DefaultValueEntry( "video_file", "deletion_request_time_stamp", null )
        );
    }

}
