/*
 * Gives two device columns their defaults: service_required is false, and
 * service_required_status_changed_time is null, with no time set.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceServiceRequiredStatus extends SimpleUpgrader {
	public AddDeviceServiceRequiredStatus() {
		super(new DefaultValueSet.DefaultValueEntry("device", "service_required", false),
			  new DefaultValueSet.DefaultValueEntry("device", "service_required_status_changed_time", null));
	}
}
