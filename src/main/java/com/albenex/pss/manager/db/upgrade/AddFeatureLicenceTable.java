/*
 * Upgrade step that declares feature_licence as a new object and leaves all other work to
 * AbstractUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddFeatureLicenceTable extends AbstractUpgrader {

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("feature_licence");
    }
}
