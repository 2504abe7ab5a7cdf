/*
 * Adds an upload_filename column to image_scan, giving its default entry a null value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUploadFileNameToImageScan extends SimpleUpgrader
{
	public AddUploadFileNameToImageScan()
	{
		super(
				new DefaultValueSet.DefaultValueEntry("image_scan", "upload_filename", null));
	}
}
