/*
 * Gives two pss_user columns, email_notification and mobile_notification, a default of false each,
 * through two entries.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddEmailAndMobileNotificationToPssUser extends SimpleUpgrader {
	public AddEmailAndMobileNotificationToPssUser() {
		super(new DefaultValueSet.DefaultValueEntry("pss_user", "email_notification", false),
			  new DefaultValueSet.DefaultValueEntry("pss_user", "mobile_notification", false));
	}
}
