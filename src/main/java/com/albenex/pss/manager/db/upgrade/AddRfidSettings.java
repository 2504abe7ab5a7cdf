/*
 * Schema upgrader with two default entries. settings.rfid_settings gets a new RfidSettings
 * serialized to JSON via Gson and SqlUtil.sqlString.
 * installation_flags.updated_rfid_default_settings gets the value returned by D._false().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.RfidSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddRfidSettings extends SimpleUpgrader {

	public AddRfidSettings() {
		super(
				new DefaultValueSet.DefaultValueEntry("settings", "rfid_settings", SqlUtil.sqlString(new Gson().toJson(new RfidSettings()))),
				new DefaultValueSet.DefaultValueEntry("installation_flags", "updated_rfid_default_settings", D._false()));
	}

}
