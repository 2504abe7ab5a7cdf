/*
 * Fills the new serial_number column of device from each device's long_id. The pre-upgrade query
 * skips the M500 and SOURCE device types, derives a serial with
 * SerialNumberUtil.getSerialNumberFromDid and keeps it by device id in idToSerialMap. The
 * post-upgrade step binds each map entry into an update. Excluded devices, and any device not in
 * the map, keep the constructor's default.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.logic.device.SerialNumberUtil;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AddSerialNumberToDevice extends SimpleUpgrader
{
	private final HashMap<Long,String> idToSerialMap=new HashMap<>();
	
	public AddSerialNumberToDevice()
	{
		super(
				new DefaultValueSet.DefaultValueEntry("device", "serial_number", "''"));
	}
	
	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException
	{
		super.doPreUpgradeOperations(sql);
		// Clearing the map keeps a repeated pre-upgrade call from carrying over entries from an
		// earlier run.
		idToSerialMap.clear();
		
		sql.addQuery("select device.id, device.long_id from device where device.device_type not in ( "+StringUtil.cList(EXCLUDED_TYPES)+" ) ",
		rs -> {
			while(rs.next())
			{
				long id=rs.getLong(1);
				String longId=rs.getString(2);
				String serial=SerialNumberUtil.getSerialNumberFromDid(longId);
				idToSerialMap.put(id,serial);
			}
		});
	}
	
	/**
	 * The ordinals are kept as strings so that StringUtil.cList can join them into the query's NOT
	 * IN list.
	 */
	private static final String[] EXCLUDED_TYPES=new String[]{
			String.valueOf(AuditDeviceType.M500.ordinal()),
			String.valueOf(AuditDeviceType.SOURCE.ordinal())
	};
	
	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException
	{
		super.doPostUpgradeOperations(sql);
		
		sql.addBindingUpdate("update device set serial_number = ? where id = ?", new Sql.Binder()
		{
			private Iterator<Map.Entry<Long,String>> serialIterator;
			
			@Override
			public boolean next()
			{
				if(serialIterator==null) serialIterator=idToSerialMap.entrySet().iterator();
				return serialIterator.hasNext();
			}

			@Override
			public void bind(PreparedStatement st) throws SQLException
			{
				Map.Entry<Long, String> entry=serialIterator.next();
				st.setString(1,entry.getValue());
				st.setLong(2,entry.getKey());
			}
		});
	}
}
