/*
 * Resets the Tetra radio fields of every device profile unless the stored preview settings enable
 * motorolaRadioSupport. A query in the pre-upgrade step decides this, and the decision is carried
 * to the post-upgrade step in a field.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.SQLException;

public class ResetTetraIfNoPreview extends AbstractUpgrader {

  /**
   * Starts true, so a missing settings row, null JSON, non-object JSON or an absent or null flag
   * all lead to the reset.
   */
  private boolean resetTetra = true;

  @Override
  public void doPreUpgradeOperations(Sql sql) throws SQLException {
    super.doPreUpgradeOperations(sql);
    // Only the first settings row is read. The flag is stored in the field for
    // doPostUpgradeOperations, which must run after this query.
    sql.addQuery("select preview_feature_settings from settings", rs -> {
      if (rs.next()) {
        String json = rs.getString(1);
        if (json != null) {
          JsonElement object = JsonParser.parseString(json);
          if (object != null && object.isJsonObject()) {
            JsonObject jsonObject = object.getAsJsonObject();
            JsonElement motorolaRadioSupport = jsonObject.get("motorolaRadioSupport");
            if (motorolaRadioSupport != null && !motorolaRadioSupport.isJsonNull()
                && motorolaRadioSupport.getAsBoolean()) {
              resetTetra = false;
            }
          }
        }
      }
    });
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    super.doPostUpgradeOperations(sql);
    // When the reset runs, it updates every device profile: the radio type becomes 0 and radio
    // emergency recording is turned off.
    if (resetTetra)
      sql.addExecute(
          "update device_profile set " +
              "bluetooth_radio_type = 0, " +
              "radio_emergency_activates_recordings = " + D._false());
  }

}
