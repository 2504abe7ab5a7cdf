/*
 * Carries each device profile's tetra_radio_emergency_activates_recordings value into the new
 * radio_emergency_activates_recordings column while device_profile is restructured. The
 * pre-upgrade query saves the non-null old values by profile id in deviceProfileToTetraUsage. The
 * post-upgrade step writes each saved value back and also sets bluetooth_radio_type to 1 for those
 * rows. That map is the only state the two steps share, so the post step relies on the query
 * having already run. Rows with no saved value keep the defaults from getNewColumnDefault.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AddNewRadioTypesAndParConfigToDeviceProfile extends AbstractUpgrader
{
	private final HashMap<Long,Boolean> deviceProfileToTetraUsage=new HashMap<>();
	
	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException
	{
		super.doPreUpgradeOperations(sql);
		
		sql.addQuery("SELECT id,tetra_radio_emergency_activates_recordings FROM device_profile", rs -> {
			while(rs.next())
			{
				Object value=rs.getObject(2);
				// A NULL flag is skipped, so that profile keeps the new columns' defaults,
				// including bluetooth_radio_type 0.
				if(value!=null)
				{
					long id=rs.getLong(1);
					deviceProfileToTetraUsage.put(id, (Boolean)value);
				}
			}
		});
	}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException
	{
		super.doPostUpgradeOperations(sql);
		
		for (Map.Entry<Long,Boolean> entry:deviceProfileToTetraUsage.entrySet())
		{
			sql.addExecute("UPDATE device_profile SET bluetooth_radio_type = 1, radio_emergency_activates_recordings = "+D.boolValue(entry.getValue())+" WHERE id = "+entry.getKey());
		}
	}

	@Override
	public String[] getNamesOfRestructuredTables()
	{
		return namesOfRestructuredTables("device_profile");
	}

	@Override
	public String getNewColumnDefault(Table table, Column column)
	{
		if(column.namesMatch(table,"device_profile","bluetooth_radio_type"))
		{
			return "0";
		}
		if(column.namesMatch(table,"device_profile","radio_emergency_activates_recordings"))
		{
			return D._false();
		}
		if(column.namesMatch(table,"device_profile","par_beacon_timeout_ms"))
		{
			return String.valueOf(300000);
		}
		if(column.namesMatch(table,"device_profile","par_sensitivity_range_rssi"))
		{
			return String.valueOf(-120);
		}
		return super.getNewColumnDefault(table, column);
	}

	@Override
	public String getRenamedColumnName(Table table, Column column)
	{
		if(column.namesMatch(table,"device_profile","tetra_radio_emergency_activates_recordings"))
		{
			return null;
		}
		return super.getRenamedColumnName(table, column);
	}
}
