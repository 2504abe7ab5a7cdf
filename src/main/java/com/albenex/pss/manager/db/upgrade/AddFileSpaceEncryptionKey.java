/*
 * Upgrade step that gives file_space encryption_key a null default and does nothing else.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddFileSpaceEncryptionKey extends SimpleUpgrader {
    public AddFileSpaceEncryptionKey() {
        super(new DefaultValueSet.DefaultValueEntry("file_space", "encryption_key",null));
    }
}
