/*
 * Schema upgrade that adds attached_file.attachment_type, defaulting existing rows to the
 * ATTACHMENT ordinal, and then clears the stored device images.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddDeviceImageAttachmentType extends SimpleUpgrader {

	public AddDeviceImageAttachmentType() {
		super(
			new DefaultValueSet.DefaultValueEntry("attached_file", "attachment_type", AttachedFile.AttachmentType.ATTACHMENT.ordinal())
		);
	}

	@Override
	public void doPostUpgradeOperations(Sql s) throws SQLException {
		super.doPostUpgradeOperations(s);
		// Runs after the superclass post-upgrade work. It deletes every device_image row and
		// resets both built-in firmware ids in installation_flags to 0.
		s.addExecute("delete from device_image");
		s.addExecute("update installation_flags set "+
			"built_in_firmware_id=0, built_in_dock_controller_firmware_id=0"
		);
	}

}
