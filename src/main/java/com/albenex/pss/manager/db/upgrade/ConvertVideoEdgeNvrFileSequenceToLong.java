/*
 * Widens two sequence-number columns, video_edge_nvr_file.sequence_number and
 * video_edge_nvr.last_sequence_number_used, to BigInt and marks both of their tables as
 * restructured. Every other column is left to the base class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class ConvertVideoEdgeNvrFileSequenceToLong extends SimpleUpgrader {
	public ConvertVideoEdgeNvrFileSequenceToLong() {
		super();
	}

	@Override
	public AlteredColumnType getAlteredColumnType(Table table, Column column) {
		if (column.namesMatch(table, "video_edge_nvr_file", "sequence_number")
				|| column.namesMatch(table, "video_edge_nvr", "last_sequence_number_used")) {
			return new AlteredColumnType.BigInt(table, column);
		}
		return super.getAlteredColumnType(table, column);
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("video_edge_nvr_file", "video_edge_nvr");
	}
}
