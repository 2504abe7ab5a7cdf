/*
 * Adds custom_report_schedule as a new object; the explicit empty super() passes no default
 * entries.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomReportSchedule extends SimpleUpgrader
{
    public AddCustomReportSchedule()
    {
        super();
    }
    
    @Override
    public String[] getNamesOfAddedObjects()
    {
        return namesOfAddedObjects("custom_report_schedule");
    }
}
