/*
 * Restructures video_file, adds four sharing objects, and overrides the default given to new
 * columns so video_file.restricted starts as false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class AddSharingAndRestrictions extends SimpleUpgrader
{
	public AddSharingAndRestrictions() {
	}

	@Override
	public String[] getNamesOfRestructuredTables()
	{
		return namesOfRestructuredTables( "video_file" );		
	}
	
	@Override
	public String[] getNamesOfAddedObjects()
	{
		return namesOfAddedObjects( "video_file_share", "incident_share", 
				"user_supervised_user", "user_auto_share_user" );
	}
	
	/**
	 * Only video_file.restricted is special-cased, returning the SQL text false; every other table
	 * and column falls through to the superclass default.
	 */
	@Override
	public String getNewColumnDefault( Table table, Column column )
	{
		if ( column.namesMatch( table, "video_file", "restricted" ) )
			return "false";
		return super.getNewColumnDefault( table, column );
	}
}
