package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

//Rebuilds the indexes of the video_edge_nvr_file table
public class FixVideoEdgeNvrFileTableStructure extends AbstractUpgrader{

	@Override
	public String[] getNamesOfReindexedTables(){
		// Only the indexes of this table are rebuilt.
		return namesOfReindexedTables( "video_edge_nvr_file" );
	}

}
