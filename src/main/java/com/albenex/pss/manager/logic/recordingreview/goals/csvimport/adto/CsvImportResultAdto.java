/*
 * Turns the goal and group accumulators of a CSV import into one result. Any invalid row from
 * either accumulator makes the whole import a failure with zero counts. Otherwise it reports the
 * goal added, updated and removed counts, plus one entry per goal whose groups changed. Either
 * accumulator may be null, and its part of the result is then left at defaults.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.adto;

import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GoalAccumulator;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GroupAccumulator;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GroupRow;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.RowValidationResult;
import com.albenex.pss.util.CollectionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CsvImportResultAdto {

	public boolean success;

	public CsvImportErrorAdto error;

	public int invalidRows;

	public int added;

	public int updatedCount;

	public int removed;

	public List<GoalImportResultAdto> updated;

	/**
	 * Private, so instances come only from build.
	 */
	private CsvImportResultAdto() {
	}

	/**
	 * Goal rows are collected before group rows, so the reported error is the first invalid goal
	 * row if there is one.
	 */
	public static CsvImportResultAdto build(GoalAccumulator goalAccumulator, GroupAccumulator groupAccumulator) {
		List<RowValidationResult> invalidRows = new ArrayList<>();
		if (goalAccumulator != null) {
			invalidRows.addAll(goalAccumulator.getInvalidRows());
		}
		if (groupAccumulator != null) {
			invalidRows.addAll(groupAccumulator.getInvalidRows());
		}
		if (!CollectionUtil.isEmpty(invalidRows)) {
			return buildFailedResult(invalidRows);
		}
		return buildSuccessResult(goalAccumulator, groupAccumulator);
	}

	private static CsvImportResultAdto buildFailedResult(List<RowValidationResult> invalidRows) {
		CsvImportResultAdto csvImportResultAdto = new CsvImportResultAdto();
		csvImportResultAdto.success = false;
		// Only the first invalid row's error is reported
		csvImportResultAdto.error = invalidRows.get(0).error();
		csvImportResultAdto.invalidRows = invalidRows.size();
		csvImportResultAdto.added = 0;
		csvImportResultAdto.updatedCount = 0;
		csvImportResultAdto.removed = 0;
		csvImportResultAdto.updated = new ArrayList<>();
		return csvImportResultAdto;
	}

	private static CsvImportResultAdto buildSuccessResult(GoalAccumulator goalAccumulator,
			GroupAccumulator groupAccumulator) {
		CsvImportResultAdto csvImportResultAdto = new CsvImportResultAdto();
		csvImportResultAdto.success = true;
		csvImportResultAdto.invalidRows = 0;
		csvImportResultAdto.updated = new ArrayList<>();
		// A null goal accumulator leaves added, updatedCount and removed at their default of zero.
		if (goalAccumulator != null) {
			csvImportResultAdto.added = goalAccumulator.getAddedGoals().size();
			csvImportResultAdto.updatedCount = goalAccumulator.getUpdatedGoals().size();
			csvImportResultAdto.removed = goalAccumulator.getRemovedGoals().size();
		}
		if (groupAccumulator == null) {
			return csvImportResultAdto;
		}
		final Map<String, Set<GroupRow>> addedToGoal = groupAccumulator.getAddedToGoal();
		final Map<String, Set<GroupRow>> removedFromGoal = groupAccumulator.getRemovedFromGoal();
		// Takes the union of goal names from both maps. For example, added {A:{r1,r2}} and removed
		// {A:{r3}, B:{r4}} give A(2,1) and B(0,1). The HashSet gives no fixed order to the updated
		// list.
		final Set<String> changedGoalNames = new HashSet<>(addedToGoal.keySet());
		changedGoalNames.addAll(removedFromGoal.keySet());
		for (String goalName : changedGoalNames) {
			final int addedCount = addedToGoal.getOrDefault(goalName, Set.of()).size();
			final int removedCount = removedFromGoal.getOrDefault(goalName, Set.of()).size();
			csvImportResultAdto.updated.add(GoalImportResultAdto.build(goalName, addedCount, removedCount));
		}
		return csvImportResultAdto;
	}
}
