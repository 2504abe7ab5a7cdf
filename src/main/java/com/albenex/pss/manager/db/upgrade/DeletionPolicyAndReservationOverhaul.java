/*
 * Moves retention settings out of the deletion_policy table and into new columns of settings, adds
 * file_space_allocation, and restructures settings and device_aux_file. doPreUpgradeOperations
 * copies deletion_policy into a temporary table. The schema change then removes deletion_policy
 * and adds the new columns with the defaults from getNewColumnDefault. doPostUpgradeOperations
 * overwrites those defaults from the copy, so the pre step must run before the table is removed.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

//add table, drop deletion_policy table, add fields to settings, default values to device_aux_file
public class DeletionPolicyAndReservationOverhaul extends AbstractUpgrader{

	@Override
	public String[] getNamesOfAddedObjects(){
		return namesOfAddedObjects( "file_space_allocation" );
	}

	@Override
	public String[] getNamesOfRemovedObjects(){
		return namesOfRemovedObjects( "deletion_policy" );
	}

	@Override
	public String[] getNamesOfRestructuredTables(){
		return namesOfRestructuredTables( "settings", "device_aux_file" );
	}

	/**
	 * Defaults are in seconds: 2592000 is 30 × 86400 (30 days) and 604800 is 7 × 86400 (7 days).
	 * They remain whenever the old policy has no matching scenario row.
	 */
	@Override
	public String getNewColumnDefault( Table table, Column column ){
		if( column.namesMatch( table, "device_aux_file", "deletion_time_stamp" ) ) return null;
		if( column.namesMatch( table, "settings", "auto_delete_footage" ) ) return "false";
		if( column.namesMatch( table, "settings", "keep_for_secs_after_record" ) ) return "2592000";
		if( column.namesMatch( table, "settings", "keep_for_secs_after_download" ) ) return "604800";
		if( column.namesMatch( table, "settings", "keep_for_secs_after_delete_requested" ) ) return "604800";
		if( column.namesMatch( table, "settings", "keep_for_secs_after_removed_from_incident" ) ) return "604800";
		return super.getNewColumnDefault( table, column );
	}

	@Override
	public void doPreUpgradeOperations( Sql sql )throws SQLException{
		super.doPreUpgradeOperations( sql );
		// The temporary copy keeps the policy rows readable after deletion_policy has been
		// removed.
		sql.addExecute( "select * into temporary table old_deletion_policy from deletion_policy" );
		sql.addDebugDump( "select * from old_deletion_policy" );
	}

	/**
	 * Each update joins settings to a scenario row with no join condition, so every settings row
	 * takes that row's values. The 'ManuallyDeleted' and 'RecentlyEdited' updates fill their
	 * columns only when time1 is set.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public void doPostUpgradeOperations(Sql sql )throws SQLException{
		super.doPostUpgradeOperations( sql );

		// Old times are days, multiplied by 86400. With auto_delete2 = 2 and time2 = 10,
		// keep_for_secs_after_record becomes 864000. Download retention copies that value only
		// when start_point = 1; otherwise, including when start_point is null, it is 7 days.
		sql.addExecute( "update settings set " +
                "  auto_delete_footage = coalesce((odp.auto_delete1 = 2 or odp.auto_delete2 = 2), false), " +
                "  keep_for_secs_after_record = 86400 * coalesce( case when odp.auto_delete1 = 2 then time1 when odp.auto_delete2 = 2 then time2 else 30 end, 30 ), " +
                "  keep_for_secs_after_download = 86400 * " +
                "     case when odp.start_point = 1 then " +
                "       coalesce( case when odp.auto_delete1 = 2 then time1 when odp.auto_delete2 = 2 then time2 else 30 end, 30 ) " +
                "     else " +
                "       7 " +
                "     end " +
                "from old_deletion_policy odp " +
                "where odp.scenario = 'Normal'"
		);

		//noinspection ConstantConditions
		sql.addExecute( "update settings set keep_for_secs_after_delete_requested = 86400*time1 " +
				"from old_deletion_policy odp where odp.scenario = 'ManuallyDeleted' and time1 is not null" );
		//noinspection ConstantConditions
		sql.addExecute( "update settings set keep_for_secs_after_removed_from_incident = 86400*time1 " +
                "from old_deletion_policy odp where odp.scenario = 'RecentlyEdited' and time1 is not null" );
	}


}
