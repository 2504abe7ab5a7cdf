/*
 * Declares two added objects, dashboard_message and pss_user_hidden_messages, with no column
 * defaults and no restructured tables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddDashboardMessage extends AbstractUpgrader
{
    @Override
    public String[] getNamesOfAddedObjects()
    {
        return namesOfAddedObjects
        (
            "dashboard_message",
            "pss_user_hidden_messages"
        );
    }    
}
