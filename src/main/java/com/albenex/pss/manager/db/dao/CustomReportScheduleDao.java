/*
 * Reads and writes custom report schedules, either by merging a list into what is stored or by
 * replacing every stored row with a list.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.CustomReportSchedule;

import java.util.List;

public class CustomReportScheduleDao
        extends DAO<CustomReportSchedule> {

    public CustomReportScheduleDao(DataSourceIdentity identity) {
        super(CustomReportSchedule.class, identity);
    }

    /**
     * Exposes the inherited lookup publicly with a primitive id, which is boxed for the call.
     */
    public CustomReportSchedule get(long id) {
        return super.get(id);
    }

    public void saveOrUpdateAll(List<CustomReportSchedule> schedules) {
        schedules.forEach(x -> {
            if (x.getId() != null) {
                // When a stored row exists, its name and configuration are copied onto the
                // instance get returned, not onto x; with no stored row, x is saved as new.
                CustomReportSchedule schedule = get(x);
                if (schedule != null) {
                    schedule.setName(x.getName());
                    schedule.setCustomReportConfiguration(x.getCustomReportConfiguration());
                } else {
                    save(x);
                }
            } else {
                save(x);
            }
        });
    }

    public void replaceAll(List<CustomReportSchedule> schedules) {
        // Every existing row is removed first, so an empty list leaves the table empty.
        deleteAll();
        schedules.forEach(schedule -> {
            save(schedule);
        });
    }
}
