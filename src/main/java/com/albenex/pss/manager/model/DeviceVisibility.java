package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;

/**
 * Which devices (or vehicles) a user may see: relationship masks as in OwnedItemVisibility, one for devices
 * assigned to an operator (the operator being the owner) and one for unassigned devices (in the place of the
 * deleted items' mask: DeviceStatusFilter asks isItemVisible(device, unassigned, false)), plus whether forgotten
 * and remote devices are shown.
 */
public class DeviceVisibility extends OwnedItemVisibility {

	public static final DeviceVisibility FILTER_INCLUDE_ALL = new DeviceVisibility(null, ALL, ALL, true, true, true);

	private final boolean showForgotten;
	private final boolean showRemote;

	public DeviceVisibility(PssLoggedInUser user, int assignedVisibleRelationships, int unassignedVisibleRelationships,
			boolean expungedVisible, boolean showForgotten, boolean showRemote) {
		super(user, assignedVisibleRelationships, unassignedVisibleRelationships, expungedVisible);
		this.showForgotten = showForgotten;
		this.showRemote = showRemote;
	}

	public boolean showForgotten() {
		return showForgotten;
	}

	public boolean showRemote() {
		return showRemote;
	}
}
