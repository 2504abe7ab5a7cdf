/*
 * Result entry that pairs a goal name with the counts of review groups added to it and removed
 * from it.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.adto;

public class GoalImportResultAdto {

	String goalName;

	GroupImportResultAdto groupImportResult;

	private GoalImportResultAdto() {
	}

	/**
	 * The only way to create an instance, since the constructor is private.
	 */
	public static GoalImportResultAdto build(String goalName, int addedCount, int removedCount) {
		GoalImportResultAdto result = new GoalImportResultAdto();
		result.goalName = goalName;
		result.groupImportResult = new GroupImportResultAdto(addedCount, removedCount);
		return result;
	}
}
