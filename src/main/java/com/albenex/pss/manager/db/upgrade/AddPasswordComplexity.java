/*
 * Schema upgrade with no column changes; it only names password_complexity as a newly added
 * object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddPasswordComplexity extends AbstractUpgrader {

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("password_complexity");
    }

}
