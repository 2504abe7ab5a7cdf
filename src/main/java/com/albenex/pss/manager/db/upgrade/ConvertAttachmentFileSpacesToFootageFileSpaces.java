/*
 * Gives installation_flags.deleted_attachment_file_spaces a default of true, then rewrites the
 * name and category of the matching file_space rows after the inherited post-upgrade statements.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

//	File spaces storing attachments become footage file spaces
//	and are renamed to FOOTAGE.
public class ConvertAttachmentFileSpacesToFootageFileSpaces extends SimpleUpgrader
	{
	public ConvertAttachmentFileSpacesToFootageFileSpaces()
		{
		super(
				new DefaultValueSet.DefaultValueEntry("installation_flags", "deleted_attachment_file_spaces", true)
				);
		}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException
		{
		super.doPostUpgradeOperations(sql);

		// Categories are stored as enum ordinals, so the numbers here follow the declaration order
		// of FileSpaceCategory; reordering that enum changes which rows match and what they
		// become.
		sql.addExecute(
			"update file_space set " +
			"  name = 'FOOTAGE', " +
			"  category = " + Filesystem.FileSpaceCategory.FOOTAGE.ordinal() + " " +
			  "where category = " + Filesystem.FileSpaceCategory.XXX_ATTACHMENTS.ordinal());
		}
	}
