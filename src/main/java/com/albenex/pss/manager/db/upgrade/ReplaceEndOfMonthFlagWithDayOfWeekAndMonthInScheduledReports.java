/*
 * Rebuilds scheduled_report without the run_at_end_of_month flag. The two day-of-week and
 * day-of-month columns are given an SQL null default, so existing reports start with neither set.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class ReplaceEndOfMonthFlagWithDayOfWeekAndMonthInScheduledReports extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("scheduled_report");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "scheduled_report", "run_at_end_of_month"))
      return null;
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public String getNewColumnDefault(Table table, Column column) {
    // The default is returned as the SQL text "null", not as a Java null.
    if (column.namesMatch(table, "scheduled_report", "freq_day_of_week"))
      return "null";
    if (column.namesMatch(table, "scheduled_report", "freq_day_of_month"))
      return "null";
    return super.getNewColumnDefault(table, column);
  }

}
