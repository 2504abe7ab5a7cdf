/*
 * Renames the attachment join columns of incident_attached_file and device_image to
 * attached_file_id, restructures and reconstrains both tables, and then turns the new idx column
 * into a per-incident position.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class FixAttachmentJoinColumnName extends AbstractUpgrader{

	@Override
	public String getRenamedColumnName( Table table, Column column ){
		if( column.namesMatch( table, "incident_attached_file", "attached_files" ) ) return "attached_file_id";
		if( column.namesMatch( table, "device_image", "image_file" ) ) return "attached_file_id";
		return super.getRenamedColumnName( table, column );
	}

	@Override
	public String[] getNamesOfRestructuredTables(){
		return super.namesOfRestructuredTables( "device_image", "incident_attached_file" );
	}

	@Override
	public String[] getNamesOfReconstrainedTables(){
		return super.namesOfReconstrainedTables( "device_image", "incident_attached_file" );
	}

	//idx gets a temporary random value here and is renumbered per incident in doPostUpgradeOperations
	@Override
	public String getNewColumnDefault( Table table, Column column ){
		if( column.namesMatch( table, "incident_attached_file", "deletion_time_stamp" ) ) return null;
		// The random value is in 0..9999999 and only lets rows be told apart until
		// doPostUpgradeOperations replaces it.
		if( column.namesMatch( table, "incident_attached_file", "idx" ) ) return "cast( (random() * 10000000) as int4 )";
		return super.getNewColumnDefault( table, column );
	}
	@Override public void doPostUpgradeOperations( Sql sql )throws SQLException{
		super.doPostUpgradeOperations( sql );
		// ROW_NUMBER counts from 1 within each incident, so subtracting 1 gives 0-based positions:
		// an incident with three attachments gets idx 0, 1 and 2. Rows are matched on incident_id
		// together with the temporary random idx.
		sql.addExecute( "update incident_attached_file set idx = new_idx " +
				"from " +
				"(" +
				"select iaf.*, " +
				"(ROW_NUMBER() OVER (partition by incident_id)) - 1 as new_idx " +
				" from incident_attached_file iaf " +
				") iaf " +
				"where incident_attached_file.incident_id = iaf.incident_id and incident_attached_file.idx = iaf.idx" );
	}





}
