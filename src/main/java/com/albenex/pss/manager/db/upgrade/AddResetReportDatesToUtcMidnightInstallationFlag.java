/*
 * Supplies the installation_flags column reset_report_dates_to_utc_midnight with a default of
 * false, passed as a single DefaultValueEntry to the SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddResetReportDatesToUtcMidnightInstallationFlag extends SimpleUpgrader {

	public AddResetReportDatesToUtcMidnightInstallationFlag() {
		super(new DefaultValueSet.DefaultValueEntry("installation_flags", "reset_report_dates_to_utc_midnight", false));
	}
}
