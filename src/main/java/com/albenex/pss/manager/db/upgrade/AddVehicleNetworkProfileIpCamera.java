/*
 * Moves per-profile IP camera settings from the ip_camera1_* and ip_camera2_* columns of
 * vehicle_network_profile into rows of the new vehicle_network_profile_ip_camera table. The pre
 * step reads the old columns into camerasToBeMigrated, one record per enabled camera. The post
 * step then inserts one row per record through a binder. The list is the state shared between the
 * two steps, so both must run on the same instance, with the pre step first.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("nls")
public class AddVehicleNetworkProfileIpCamera extends SimpleUpgrader {

	private final List<VehicleNetworkProfileIpCameraRecord> camerasToBeMigrated = new ArrayList<>();

	/**
	 * The field order here differs from the insert's column order; setIpCameraValues maps each
	 * field to its placeholder.
	 */
	private record VehicleNetworkProfileIpCameraRecord(Integer ordinalNumber, AuditDeviceType deviceType,
			String address, String userName, String password, Integer streamPort, String streamUri,
			Long version, Long vehicleNetworkProfileId) {
	}

	public AddVehicleNetworkProfileIpCamera() {
		super();
	}

	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("vehicle_network_profile_ip_camera");
	}


	@Override
	public void doPreUpgradeOperations(final Sql sql) throws SQLException {
		final Table vehicleNetworkProfileTable = oldSchema.getTables().get("vehicle_network_profile");
		// Old data is read only while the old schema still has vehicle_network_profile with an
		// ip_camera1_enabled column; otherwise no query is queued and the list stays empty.
		if (vehicleNetworkProfileTable != null && vehicleNetworkProfileTable.findColumn("ip_camera1_enabled") != null) {
			final String selectOldData = " SELECT "
					+ "id, ip_camera1_enabled, ip_camera1_ip_address,"
					+ "ip_camera1_username, ip_camera1_password, ip_camera1_stream_port, ip_camera1_stream_uri,"
					+ "ip_camera2_enabled, ip_camera2_ip_address,"
					+ "ip_camera2_username, ip_camera2_password, ip_camera2_stream_port, ip_camera2_stream_uri"
					+ " FROM vehicle_network_profile";
			sql.addQuery(selectOldData, rs -> {
				while (rs.next()) {
					final Long vehicleNetworkProfileId = rs.getLong("id");
					// Migrate Camera 1
					if (rs.getBoolean("ip_camera1_enabled")) {
						// Camera 1 becomes ordinal_number 1 and camera 2 ordinal_number 2; both
						// are tagged M500 and start at version 0.
						camerasToBeMigrated.add(new VehicleNetworkProfileIpCameraRecord(
								1,
								AuditDeviceType.M500,
								rs.getString("ip_camera1_ip_address"),
								rs.getString("ip_camera1_username"),
								rs.getString("ip_camera1_password"),
								rs.getInt("ip_camera1_stream_port"),
								rs.getString("ip_camera1_stream_uri"),
								0L,
								vehicleNetworkProfileId));
					}
					// Migrate Camera 2
					if (rs.getBoolean("ip_camera2_enabled")) {
						camerasToBeMigrated.add(new VehicleNetworkProfileIpCameraRecord(
								2,
								AuditDeviceType.M500,
								rs.getString("ip_camera2_ip_address"),
								rs.getString("ip_camera2_username"),
								rs.getString("ip_camera2_password"),
								rs.getInt("ip_camera2_stream_port"),
								rs.getString("ip_camera2_stream_uri"),
								0L,
								vehicleNetworkProfileId));
					}

				}
			});
			super.doPreUpgradeOperations(sql);
		} else {
			super.doPreUpgradeOperations(sql);
		}

	}

	@Override
	public void doPostUpgradeOperations(final Sql sql) throws SQLException {
		// The id column takes the expression built from hibernate_sequence2 rather than a
		// placeholder, so the nine ? placeholders start at ip_address.
		sql.addBindingExecute(
				"insert into vehicle_network_profile_ip_camera "
						+ "(id, ip_address, username, password, stream_port, stream_uri, device_type, "
						+ "vehicle_network_profile_id, version, ordinal_number) values ("
						+ D.nextSequenceValue("hibernate_sequence2")
						+ ", ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Sql.Binder() {
					private Iterator<VehicleNetworkProfileIpCameraRecord> iterator;

					@Override
					public boolean next() {
						// Made on the first call so it walks the list as the pre-step query filled
						// it; with an empty list, next() returns false at once and nothing is
						// inserted.
						if (iterator == null) {
							iterator = camerasToBeMigrated.iterator();
						}
						return iterator.hasNext();
					}

					@Override
					public void bind(final PreparedStatement st) throws SQLException {
						setIpCameraValues(st, iterator);
					}
				});
		super.doPostUpgradeOperations(sql);
	}

	private void setIpCameraValues(final PreparedStatement st, final Iterator<VehicleNetworkProfileIpCameraRecord> iterator) throws SQLException {
		final VehicleNetworkProfileIpCameraRecord entry = iterator.next();
		st.setString(1, entry.address);
		st.setString(2, entry.userName);
		st.setString(3, entry.password);
		st.setInt(4, entry.streamPort);
		st.setString(5, entry.streamUri);
		// The device type is stored as its enum ordinal, so reordering the AuditDeviceType
		// constants would change the number that is stored.
		st.setInt(6, entry.deviceType.ordinal());
		st.setLong(7, entry.vehicleNetworkProfileId);
		st.setLong(8, entry.version);
		st.setInt(9, entry.ordinalNumber);
	}


}
