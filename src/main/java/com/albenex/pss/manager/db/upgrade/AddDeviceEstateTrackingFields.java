/*
 * Schema upgrade that adds device estate-tracking columns and backfills them from the audit log.
 * The constructor supplies defaults for the new columns, and the rename hook turns
 * hide_when_disconnected into deleted. After the schema change, doPostUpgradeOperations queues
 * work on the given Sql in order. First, four updates copy timestamps from audit entries written
 * by the local basestation. Next, a query collects each device's latest DEVICE_INFO text into a
 * map. Last, a binding update parses that text into device type, hardware revision and firmware.
 * The query callback fills the map and the binder reads it, so the binding update relies on the
 * query having run first.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddDeviceEstateTrackingFields extends SimpleUpgrader {

	public AddDeviceEstateTrackingFields() {
		super(
			new DefaultValueSet.DefaultValueEntry("device", "connected", false),
			new DefaultValueSet.DefaultValueEntry("device", "first_seen_time", null),
			new DefaultValueSet.DefaultValueEntry("device", "last_seen_time", null),
			new DefaultValueSet.DefaultValueEntry("device", "deleted_time", null),
			new DefaultValueSet.DefaultValueEntry("device", "force_unassign_time", null),
			new DefaultValueSet.DefaultValueEntry("device", "device_type", AuditDeviceType.UNKNOWN.ordinal()),
			new DefaultValueSet.DefaultValueEntry("device", "hw_rev", null),
			new DefaultValueSet.DefaultValueEntry("device", "firmware_version", null),
			new DefaultValueSet.DefaultValueEntry("device", "access_control_key_description", null),
			new DefaultValueSet.DefaultValueEntry("device", "access_control_key_fingerprint", null)
		);
	}

	@Override
	public String getRenamedColumnName(Table t, Column c) {
		// The deleted_time and force_unassign_time updates below compare device.deleted with
		// DeviceDeleted ordinals, so they rely on this renamed column.
		if (c.namesMatch(t, "device", "hide_when_disconnected")) return "deleted";
		else return super.getRenamedColumnName(t, c);
	}

	@Override
	public void doPostUpgradeOperations(Sql s) throws SQLException {
		// Uses the earliest DEVICE_INFO entry from the local basestation; a device with no such
		// entry matches no row and keeps the null default.
		s.addExecute(
			"update device set first_seen_time = al.timestamp "+
			"from audit_log al "+
			"where al.id = ( " +
			"  select id from audit_log fal "+
			"  where fal.affected_device_id = device.id and "+
			"  event_type="+AuditEntry.EventType.DEVICE_INFO.ordinal()+" and "+
			"  basestation_id = (select id from basestation where is_local "+D.isTrue()+") "+
			"  order by timestamp asc "+D.limit("1")+")"
		);
		// Uses the latest DEVICE_INFO or DEVICE_ASSIGN entry from the local basestation as the
		// last-seen time.
		s.addExecute(
			"update device set last_seen_time = al.timestamp "+
			"from audit_log al "+
			"where al.id = ( "+
			"  select id from audit_log fal "+
			"  where fal.affected_device_id = device.id and "+
			"  basestation_id = (select id from basestation where is_local "+D.isTrue()+") and "+
			"  event_type IN ("+AuditEntry.EventType.DEVICE_INFO.ordinal()+","+AuditEntry.EventType.DEVICE_ASSIGN.ordinal()+")"+
			"  order by timestamp desc "+D.limit("1")+")"
		);
		// Only FORGOTTEN devices get a deleted time, taken from their latest local DEVICE_DELETE
		// entry.
		s.addExecute(
			"update device set deleted_time = al.timestamp "+
			"from audit_log al "+
			"where al.id = ( "+
			"  select id from audit_log fal "+
			"  where fal.affected_device_id = device.id and "+
			"  basestation_id = (select id from basestation where is_local "+D.isTrue()+") and "+
			"  event_type ="+AuditEntry.EventType.DEVICE_DELETE.ordinal()+" "+
			" order by timestamp desc "+D.limit("1")+") and device.deleted = "+DeviceDeleted.FORGOTTEN.ordinal()
		);
		// Picks the latest of several device events and sets the time only when that latest event
		// is itself a force-unassign, on a visible device with no assigned operator. A later
		// assign, return, reset or info event therefore leaves the time null.
		s.addExecute(
			"update device set force_unassign_time = al.timestamp "+
			"from audit_log al "+
			"where al.id = ( "+
			"  select id from audit_log fal "+
			"  where fal.affected_device_id = device.id and "+
			"  basestation_id = (select id from basestation where is_local "+D.isTrue()+") and "+
			"  event_type IN ("+AuditEntry.EventType.DEVICE_FORCE_UNASSIGN.ordinal()+","+AuditEntry.EventType.DEVICE_ASSIGN.ordinal()+","+AuditEntry.EventType.DEVICE_RETURNED.ordinal()+","+AuditEntry.EventType.DEVICE_RESET.ordinal()+","+AuditEntry.EventType.DEVICE_INFO.ordinal()+"  ) "+
			" order by timestamp desc "+D.limit("1")+") and device.assigned_operator_id is null and device.deleted = "+DeviceDeleted.VISIBLE.ordinal()+" and "+
			"al.event_type = "+AuditEntry.EventType.DEVICE_FORCE_UNASSIGN.ordinal()
		);
		// Maps each device id to its latest local DEVICE_INFO text; the query callback below fills
		// it and the binder drains it.
		final HashMap<Long, String>	deviceInfoText = new HashMap<>();
		s.addQuery(
			"select "+
			"  d.id as device_id, "+
			"  al.text as text "+
			"from "+
			"  device d "+
			D.joinLateral(
					"( "+
					"select text from audit_log fal "+
					"  where fal.affected_device_id = d.id and "+
					"  basestation_id = (select id from basestation where is_local "+D.isTrue()+") and "+
					"  event_type="+AuditEntry.EventType.DEVICE_INFO.ordinal()+" " +
					" order by timestamp desc "+D.limit("1")+") al "
			),
			rs -> {
				while (rs.next()) {
					long	deviceId = rs.getLong(1);
					String	deviceInfo = rs.getString(2);

					deviceInfoText.put(deviceId, deviceInfo);
				}
			}
		);
		// The whole text must match; for example "Device info: hwRev=X, firmware=Y - 12, more"
		// gives X as group 1 and Y as group 2.
		final Pattern	devInfoPattern = Pattern.compile("Device info: hwRev=([^,]*),.*firmware=([^,]*) - [0-9]*,.*");
		s.addBindingUpdate(
			"update device set device_type = ?, hw_rev = ?, firmware_version = ? where id = ?",
			new Sql.Binder() {

				// The iterator is created on the first next() call, so the map is only read after
				// the query has filled it.
				private Iterator<Map.Entry<Long, String>> iterator;

				// Reports whether another entry remains; each bind() call then takes exactly one
				// entry from the iterator.
				@Override public boolean next() {
					if (null == iterator) iterator = deviceInfoText.entrySet().iterator();

					return iterator.hasNext();
				}

				@Override public void bind(final PreparedStatement st) throws SQLException {
					final Map.Entry<Long, String> entry = iterator.next();
					String hwRev = null, firmwareVersion = null;
					AuditDeviceType deviceType = null;

					// Text that does not match leaves the hardware revision and firmware null in
					// the update.
					Matcher m = devInfoPattern.matcher(entry.getValue());
					if (m.matches()) {
						hwRev = m.group(1);
						firmwareVersion = m.group(2);
						// The parsed revision passes through upgradeHwRev before the type lookup,
						// with null as the fallback.
						deviceType = AuditDeviceType.fromHwRev(AuditDeviceType.upgradeHwRev(hwRev), null);
					}

					// Covers both text that does not match and a null result from fromHwRev.
					if (null == deviceType) deviceType = AuditDeviceType.UNKNOWN;

					st.setInt(1, deviceType.ordinal());
					st.setString(2, hwRev);
					st.setString(3, firmwareVersion);
					st.setLong(4, entry.getKey());
				}
			}
		);
		// The superclass post-upgrade work is queued after all the backfill statements.
		super.doPostUpgradeOperations(s);
	}

}
