/*
 * Repository for custom report schedules that adds a findAll returning them as a list.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.CustomReportSchedule;

import java.util.List;

public interface CustomReportScheduleRepository extends EntityRepository<CustomReportSchedule> {
  List<CustomReportSchedule> findAll();
}
