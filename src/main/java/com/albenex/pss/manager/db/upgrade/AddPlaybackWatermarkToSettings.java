/*
 * Hands the SimpleUpgrader base two settings-table entries, watermark_signature and
 * watermark_username_and_datetime, each paired with the value returned by D._false().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPlaybackWatermarkToSettings extends SimpleUpgrader {

	public AddPlaybackWatermarkToSettings() {
		super(
			new DefaultValueEntry("settings", "watermark_signature", D._false()),
			new DefaultValueEntry("settings", "watermark_username_and_datetime", D._false())
		);
	}
}
