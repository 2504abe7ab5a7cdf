/*
 * Sets the default for two settings columns, web_disable_copy_paste and web_disable_print, to
 * false each. settings is also declared a restructured table, through the
 * namesOfRestructuredTables helper.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDisableCopyPasteAndPrintSettings extends SimpleUpgrader {
	public AddDisableCopyPasteAndPrintSettings() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "web_disable_copy_paste", false),
			  new DefaultValueSet.DefaultValueEntry("settings", "web_disable_print", false));
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("settings");
	}
}
