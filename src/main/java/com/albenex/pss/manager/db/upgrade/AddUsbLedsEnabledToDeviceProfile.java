/*
 * Adds device_profile.usb_leds_enabled, then sets it on each profile from that profile's
 * front_leds_enabled value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddUsbLedsEnabledToDeviceProfile extends SimpleUpgrader {
    public AddUsbLedsEnabledToDeviceProfile() {
        super(new DefaultValueSet.DefaultValueEntry("device_profile", "usb_leds_enabled", true));
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        // The copy is queued after the parent's post steps and overwrites the true default on
        // every existing row.
        super.doPostUpgradeOperations(sql);

        sql.addExecute("update device_profile set usb_leds_enabled = front_leds_enabled");
    }
}
