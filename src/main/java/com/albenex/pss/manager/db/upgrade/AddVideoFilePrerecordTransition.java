/*
 * Upgrade step adding prerecord_transition to video_file with the default "0", passed as a string
 * rather than as the 0L used for numeric defaults elsewhere.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVideoFilePrerecordTransition extends SimpleUpgrader {
    public AddVideoFilePrerecordTransition() {
        super(
                new DefaultValueSet.DefaultValueEntry( "video_file", "prerecord_transition", "0" )
        );
    }

}
