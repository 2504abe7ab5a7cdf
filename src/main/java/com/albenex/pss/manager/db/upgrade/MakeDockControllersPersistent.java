/*
 * Declares dock_controller as the one object this upgrade adds to the schema, and leaves all other
 * behaviour to AbstractUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class MakeDockControllersPersistent extends AbstractUpgrader {

	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("dock_controller");
	}
}
