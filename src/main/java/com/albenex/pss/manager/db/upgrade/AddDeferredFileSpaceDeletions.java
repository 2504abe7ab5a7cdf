/*
 * Declares pending_file_space_deletion as the only object this upgrade adds.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddDeferredFileSpaceDeletions extends AbstractUpgrader
{
    @Override
    public String[] getNamesOfAddedObjects()
    {
        return namesOfAddedObjects("pending_file_space_deletion");
    }
}
