/*
 * Adds an incident-deletion-reason custom field to databases that required a deletion reason,
 * while settings and custom_field are restructured. Before restructuring, queued queries capture
 * each existing custom field's name and display name and the old require_incident_deletion_reason
 * setting. After restructuring, a true setting queues the insert of the new field. Existing custom
 * fields get the INCIDENT purpose as the default of the new purpose column.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AddIncidentDeleteFields extends AbstractUpgrader {
  /**
   * Filled by the pre-upgrade query with name to display name for the fields present before the
   * upgrade, then handed to the insert helper.
   */
  private Map<String, String> existingFieldsByName = new HashMap<>();
  /**
   * Stays false when settings has no row, so no field is inserted.
   */
  private boolean addIncidentDeletionReasonField = false;

  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("settings", "custom_field");
  }

  public String getRenamedColumnName(Table table, Column column) {
    // The old flag gets null instead of the superclass mapping; its value is read separately
    // before restructuring.
    if (column.namesMatch(table, "settings", "require_incident_deletion_reason")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

  public String getNewColumnDefault(Table table, Column column) {
    if (column.namesMatch(table, "custom_field", "purpose")) {
      return "" + CustomField.CustomFieldPurpose.INCIDENT.ordinal();
    } else {
      return super.getNewColumnDefault(table, column);
    }
  }

  @Override
  public void doPreUpgradeOperations(Sql sql) throws SQLException {
    sql.addQuery("select name, display_name from custom_field", new Sql.ResultsConsumer() {
      public void consumeResults(ResultSet rs) throws SQLException {
        existingFieldsByName = new HashMap<>();
        while (rs.next()) {
          existingFieldsByName.put(rs.getString("name"), rs.getString("display_name"));
        }
      }
    });
    sql.addQuery("select require_incident_deletion_reason from settings", new Sql.ResultsConsumer() {
      public void consumeResults(ResultSet rs) throws SQLException {
        if (rs.next()) {
          addIncidentDeletionReasonField = rs.getBoolean(1);
        }
      }
    });
    super.doPreUpgradeOperations(sql);
  }

  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    if (addIncidentDeletionReasonField) {
      // The index expression puts the new field after the highest index among non-deleted custom
      // fields, e.g. max 7 gives 8.
      ConvertIncidentFields.addInsertCustomFieldSql(sql, existingFieldsByName, "incident-deletion-reason", "Incident Deletion Reason",
                                                    CustomField.CustomFieldFieldType.USER_DEFINED, CustomField.CustomFieldPurpose.INCIDENT_DELETE,
                                                    CustomField.FieldPermGroup.PUBLIC, CustomField.CustomFieldValueType.TEXT,
                                                    "((select max(index) from custom_field where deleted = false) + 1)",
                                                    true, -1, -1, -1, CustomField.FieldColumnWidth.WIDE, false, false, 2, null, true);
    }
    super.doPostUpgradeOperations(sql);
  }
}
