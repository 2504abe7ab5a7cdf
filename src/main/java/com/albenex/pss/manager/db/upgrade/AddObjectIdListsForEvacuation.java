/*
 * Schema upgrade with no column changes; it only names object_id_list as a newly added object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddObjectIdListsForEvacuation extends AbstractUpgrader {

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("object_id_list");
    }

}
