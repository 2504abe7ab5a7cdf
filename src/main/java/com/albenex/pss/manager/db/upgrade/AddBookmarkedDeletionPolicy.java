/*
 * Adds three bookmark-deletion settings: the policy off, auto-delete on, and a retention of
 * 60*60*24*90 = 7,776,000 seconds, which is 90 days. The trailing L makes the final product a
 * long.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBookmarkedDeletionPolicy extends SimpleUpgrader {

	public AddBookmarkedDeletionPolicy() {
		super(new DefaultValueEntry("settings", "enable_bookmarked_deletion_policy", false),
			  new DefaultValueEntry("settings", "auto_delete_bookmarked_footage", true),
			  new DefaultValueEntry("settings", "keep_bookmarked_for_secs_after_record", 60*60*24*90L));
	}
}
