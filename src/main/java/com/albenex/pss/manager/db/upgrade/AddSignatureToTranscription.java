/*
 * Adds a signature column to transcript, using the newUuid default entry for it.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSignatureToTranscription extends SimpleUpgrader
{
	public AddSignatureToTranscription()
	{
		super(
				DefaultValueSet.DefaultValueEntry.newUuid("transcript", "signature"));
	}
}
