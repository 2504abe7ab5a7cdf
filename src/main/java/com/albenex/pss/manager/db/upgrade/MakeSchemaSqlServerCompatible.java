/*
 * Moves the schema off column and table names such as values, index, key and local. Columns are
 * renamed, three array columns become text holding JSON, and the key table is replaced by key_.
 * The key rows survive the swap because the pre-upgrade step copies them into a temporary table
 * and the post-upgrade step inserts them into key_. Both steps must therefore run in one database
 * session, where that temporary table lives.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

/** 
 *  Make custom_field[values] [index]
 *  
 *  file_container[key] -> [auth_key]
 *  
 *  api_key[key] -> [api_key]
 *  video_file[index] -> [video_file_index]
 *  permission[index] -> [video_file_index]
 *  
 **/	
public class MakeSchemaSqlServerCompatible extends SimpleUpgrader {
	public MakeSchemaSqlServerCompatible() {
	}
	
	
	/**
	 * Pairs the old names values, index, local and key with their replacements, matched per table.
	 * video_file.index and permission.index both map to video_file_index. Unmatched columns fall
	 * through to SimpleUpgrader.
	 */
	@Override
	public String getRenamedColumnName(Table newTable, Column newColumn) {
		if (newColumn.namesMatch(newTable, "custom_field", "values")) {
			return "allowed_values";
		} else if (newColumn.namesMatch(newTable, "custom_field", "index")) {
			return "list_position";
		} else if (newColumn.namesMatch(newTable, "basestation", "local")) {
			return "is_local";
		} else if (newColumn.namesMatch(newTable, "file_container", "key")) {
			return "auth_key";
		} else if (newColumn.namesMatch(newTable, "api_key", "key")) {
			return "api_key";
		} else if (newColumn.namesMatch(newTable, "video_file", "index")) {
			return "video_file_index";
		} else if (newColumn.namesMatch(newTable, "permission", "index")) {
			return "video_file_index";
		} 
		
		return super.getRenamedColumnName(newTable, newColumn);		
	}
	
	/**
	 * The three columns that hold arrays are switched to text, and doPostUpgradeOperations then
	 * rewrites their contents as JSON.
	 */
	@Override
	public AlteredColumnType getAlteredColumnType(Table newTable, Column newColumn) {
		if (newColumn.namesMatch(newTable, "device_image", "hw_revisions")) {
			return new AlteredColumnType.Text(newTable, newColumn);			
		} else if (newColumn.namesMatch(newTable, "pss_user", "password_history")) {
			return new AlteredColumnType.Text(newTable, newColumn);			
		} else if (newColumn.namesMatch(newTable, "custom_field", "values")) {
			return new AlteredColumnType.Text(newTable, newColumn);			
		}

		return super.getAlteredColumnType(newTable, newColumn);
	}
	
	/**
	 * Every table touched by a rename or a type change is listed here, and api_key is both
	 * restructured and reconstrained.
	 */
	@Override
	public String[] getNamesOfRestructuredTables() {
		return super.namesOfRestructuredTables("custom_field", "basestation", "file_container", "api_key", "video_file", "permission", "pss_user", "device_image");
	}
	
	@Override
	public String[] getNamesOfReconstrainedTables() {
		return super.namesOfReconstrainedTables("settings", "api_key");
	}
	
	
	/**
	 * key_ is created while key is dropped, and the row copy in the pre- and post-upgrade steps
	 * carries the data between them.
	 */
	@Override
	public String[] getNamesOfAddedObjects() {
		return super.namesOfAddedObjects("key_");
	}
	
	@Override
	public String[] getNamesOfRemovedObjects() {
		return super.namesOfRemovedObjects("key");
	}
	
	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {
		super.doPreUpgradeOperations(sql);
		
		final String copyTable = "key_temp";
		
		// Copies every key row before the key table is removed. The temporary table disappears
		// when the session ends.
		sql.addExecute("select * into temporary table "+copyTable+" from key");
	}	
	
	
	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		super.doPostUpgradeOperations(sql);

		final String copyTable = "key_temp";
		
		// The columns are listed explicitly, so any other column of key_ receives its default.
		sql.addExecute("insert into key_ (id, version, shareable, basestation, key_text, fingerprint, description) select id, version, shareable, basestation, key_text, fingerprint, description from "+copyTable);
		
		// Each cast parses the stored text back as a text array and re-serialises it as a JSON
		// array, so {a,b} becomes ["a","b"]. A value that does not parse as an array literal makes
		// the statement fail.
		sql.addExecute("update pss_user set password_history = cast(array_to_json(cast(password_history as text[])) as text)");
		sql.addExecute("update device_image set hw_revisions = cast(array_to_json(cast(hw_revisions as text[])) as text)");
		// custom_field is addressed here by its new name allowed_values, which exists only once
		// the renames are done.
		sql.addExecute("update custom_field set allowed_values = cast(array_to_json(cast(allowed_values as text[])) as text)");				
	}	
}
