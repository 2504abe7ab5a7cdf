/*
 * Gives user_ble_profile defaults for type and id and reconstrains that table. type defaults to
 * the ordinal of UserPairingType.BLE, so it depends on that enum's declaration order. id defaults
 * to the SQL expression from HibernateEntity.NEXT_HIBERNATE_ID_SQL().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.UserPairingType;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBluetoothPairingDatabase extends SimpleUpgrader {

	public AddBluetoothPairingDatabase() {
		super(new DefaultValueEntry("user_ble_profile", "type", UserPairingType.BLE.ordinal()),
			  new DefaultValueEntry("user_ble_profile", "id", HibernateEntity.NEXT_HIBERNATE_ID_SQL()));
	}
	
	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("user_ble_profile");
	}
}
