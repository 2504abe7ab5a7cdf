/*
 * Upgrade step that gives file_space properties an empty default, written as a quoted SQL string
 * literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddFileSpaceProperties extends SimpleUpgrader {
    
    public AddFileSpaceProperties() {
        super(new DefaultValueSet.DefaultValueEntry("file_space", "properties", "''"));        
    }
    
}
