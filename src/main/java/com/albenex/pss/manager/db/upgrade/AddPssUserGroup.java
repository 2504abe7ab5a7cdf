/*
 * Adds a pss_user type entry with the string "0", restructures pss_user, adds the
 * pss_user_parent_group object, and reconstrains pss_user together with fifteen other tables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPssUserGroup extends SimpleUpgrader
{
	public AddPssUserGroup()
	{
		super(
			new DefaultValueEntry("pss_user", "type", "0")
		);

	}

	/**
	 * Sixteen table names go to the base helper in one varargs call; pss_user appears here and is
	 * also listed as restructured below.
	 */
	@Override
	public String[] getNamesOfReconstrainedTables()
	{
		return super.namesOfReconstrainedTables(
			"pss_user",
			"user_supervised_user",
			"pss_group_pss_user",
			"pss_user_wifi_networks",
			"user_auto_share_user",
			"video_file",
			"pss_user_hidden_messages",
			"computer_analysis_job",
			"export_job",
			"report_job",
			"import_job",
			"geo_location_entry",
			"device_field_trip",
			"device",
			"incident",
			"rtsp_outputs"
		);
	}

	@Override
	public String[] getNamesOfRestructuredTables()
	{
		return namesOfRestructuredTables("pss_user");
	}

	@Override
	public String[] getNamesOfAddedObjects()
	{
		return namesOfAddedObjects("pss_user_parent_group");
	}
}
