/*
 * Replaces audit_location's dock_controller_id link with copied dock controller values and adds
 * basestation_id. Before the base upgrade, each location's dock controller did and short_id are
 * saved into a temporary table, while dock_controller_id still exists to join on. After the
 * upgrade, each row is filled from the local basestation and the saved values, and the temporary
 * table is dropped.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddBasestationAndFlattenDockControllerInAuditLocation extends SimpleUpgrader {

   public AddBasestationAndFlattenDockControllerInAuditLocation() {
      super( new DefaultValueSet.DefaultValueEntry( "audit_location", "dock_controller_did",   null ),
             new DefaultValueSet.DefaultValueEntry( "audit_location", "dock_controller_name", null ),
             new DefaultValueSet.DefaultValueEntry( "audit_location", "basestation_id",       0L ) );
   }

   @Override
   public String[] getNamesOfReconstrainedTables() {
      return namesOfReconstrainedTables("audit_location");
   }

   @Override
   public String[] getNamesOfReindexedTables() {
      return namesOfReindexedTables("audit_location");
   }

   @Override
   public String getRenamedColumnName(final Table table, final Column column) {
      // dock_controller_id alone maps to null instead of a new name, so its information is kept
      // only through the temporary table filled in the pre step.
      if( column.namesMatch(table,"audit_location","dock_controller_id") )
         return null;
      else
         return super.getRenamedColumnName(table,column);
   }

   @Override
   public void doPreUpgradeOperations( Sql sql ) throws SQLException {
      sql.addExecute( D.selectIntoTemporaryTable( "location_dc_details", "al.id, dc.did, dc.short_id" ) +
                                                  "from audit_location al join dock_controller dc on al.dock_controller_id = dc.id" );
      sql.addExecute( D.updateTempTableStats( "location_dc_details" ) );
      super.doPreUpgradeOperations( sql );
   }

   @Override
   public void doPostUpgradeOperations( Sql sql ) throws SQLException {
      String location_dc_details = D.tmpTable( "location_dc_details" );
      // Each row takes the id of the basestation whose is_local is true; if none is local, rows
      // keep the default of 0.
      sql.addExecute( "update audit_location set basestation_id = b.id from basestation b where is_local " + D.isTrue() );
      // Locations with no matching dock controller in the temporary table keep the null defaults.
      sql.addExecute( "update audit_location set dock_controller_did = ld.did, dock_controller_name = ld.short_id from " + location_dc_details
                      + " ld where ld.id = audit_location.id" );
      sql.addExecute( "drop table " + location_dc_details );
      super.doPostUpgradeOperations( sql );
   }

}
