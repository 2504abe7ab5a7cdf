package com.albenex.pss.manager.model;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;

/**
 * Which asset import jobs a search or subscription wants: one job by id, and the jobs that the user may see by the
 * asset import manage permissions (all, owned, supervised), narrowed to owned or supervised jobs when asked, as
 * the video file and incident filters do.
 */
public class ImportJobFilter {
	public Long id;
	public OwnedItemVisibility visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;

	public void setVisibility(boolean includeLive, boolean owned, boolean supervised, UserPermissionProvider provider) {
		int live = 0;
		if (includeLive) {
			if (provider.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_ALL)) {
				live = OwnedItemVisibility.ALL;
			} else {
				if (provider.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_OWN)) live |= OwnedItemVisibility.OWNER;
				if (provider.hasPermission(PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED)) live |= OwnedItemVisibility.SUPERVISOR;
			}
		}
		if (owned || supervised) {
			int filter = 0;
			if (owned) filter |= OwnedItemVisibility.OWNER;
			if (supervised) filter |= OwnedItemVisibility.SUPERVISOR;
			live &= filter;
		}
		visibility = new OwnedItemVisibility(provider.getLoggedInUser(), live, 0, false);
	}

	public boolean matches(ImportJob job) {
		if (id != null && !id.equals(job.getId())) {
			return false;
		}
		return visibility.isItemVisible(job, false, false);
	}
}
