/*
 * Deletes theme_resource rows whose attached file has no file space, and adds
 * installation_flags.cleaned_orphaned_attached_files with true as its default.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class CleanOrphanedAttachedFiles extends SimpleUpgrader
	{
	public CleanOrphanedAttachedFiles()
		{
		super(
				new DefaultValueSet.DefaultValueEntry("installation_flags", "cleaned_orphaned_attached_files", true)
				);
		}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException
		{
		final String orphaned =
			"select theme_resource.id from theme_resource " +
			   	"join attached_file on theme_resource.attached_file_id=attached_file.id " +
			   "where attached_file.file_space_id is null";

		// Only theme_resource rows are deleted; the matching attached_file rows remain. The delete
		// is added before the inherited post-upgrade statements.
		sql.addExecute(String.format("delete from theme_resource where id in ( %s )", orphaned));

		super.doPostUpgradeOperations(sql);
		}
	}
