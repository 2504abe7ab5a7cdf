/*
 * Declares moving_file_space_object as an added object and sets the default for file_space
 * evacuate to false, combining both changes in one upgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddEvacuateFilespace extends SimpleUpgrader {
	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("moving_file_space_object");
	}

	public AddEvacuateFilespace() {
		super(new DefaultValueSet.DefaultValueEntry("file_space", "evacuate", false));
	}
}
