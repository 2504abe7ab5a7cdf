/*
 * Holds how many review groups a CSV import added to one goal and how many it removed.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.adto;

public class GroupImportResultAdto {

	int reviewGroupsAddedCount;

	int reviewGroupsRemovedCount;

	public GroupImportResultAdto(int reviewGroupsAddedCount, int reviewGroupsRemovedCount) {
		this.reviewGroupsAddedCount = reviewGroupsAddedCount;
		this.reviewGroupsRemovedCount = reviewGroupsRemovedCount;
	}
}
