/*
 * Compares name-to-goal group rows with the saved ones and groups additions and removals by goal
 * name. Rows compare on name and goal together, so moving a name to another goal gives an addition
 * under the new goal and a removal under the old one. It needs a GoalAccumulator that has already
 * computed its removals, because groups under deleted goals are left out of the removals.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model;

import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.validate.GroupCsvValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GroupAccumulator extends Accumulator<GroupRow> {

  private final GoalAccumulator goalAccumulator;
  private final Map<String, Set<GroupRow>> addedToGoal;
  private final Map<String, Set<GroupRow>> removedFromGoal;

  private GroupAccumulator(Set<GroupRow> savedRows, GroupCsvValidator groupCsvValidator,
      GoalAccumulator goalAccumulator) {
    super(savedRows, groupCsvValidator);
    addedToGoal = new HashMap<>();
    removedFromGoal = new HashMap<>();
    this.goalAccumulator = goalAccumulator;
  }

  public static GroupAccumulator create(
      List<GroupRow> parsedGroupRows, int rowOffset, Set<GroupRow> savedRows, GroupCsvValidator groupCsvValidator,
      GoalAccumulator goalAccumulator) {
    GroupAccumulator accumulator = new GroupAccumulator(savedRows, groupCsvValidator, goalAccumulator);
    accumulator.addParsedRows(parsedGroupRows, rowOffset);
    return accumulator;
  }

  @Override
  public boolean isDuplicateRow(GroupRow row) {
    // Duplicates need an exact name and goal match; the same name under a different goal is not a
    // duplicate.
    return processedRows.contains(row);
  }

  @Override
  public Class<GroupRow> getRowType() {
    return GroupRow.class;
  }

  @Override
  protected void compareSaved(GroupRow row) {
    if (!savedRows.contains(row)) {
      // The map is keyed by the row's goal name, and each key holds the new rows for that goal.
      addedToGoal.computeIfAbsent(row.getGoal(), s -> new HashSet<>()).add(row);
    }
  }

  @Override
  protected void computeRemovals() {
    // Groups under a goal being removed are skipped: saved (u1, G) with goal G gone stays out of
    // removedFromGoal.
    Set<String> removedGoalNames = goalAccumulator.getRemovedGoalNames();
    for (GroupRow saved : savedRows) {
      if (!processedRows.contains(saved) && !removedGoalNames.contains(saved.getGoal())) {
        removedFromGoal.computeIfAbsent(saved.getGoal(), s -> new HashSet<>()).add(saved);
      }
    }
  }

  public Map<String, Set<GroupRow>> getAddedToGoal() {
    return addedToGoal;
  }

  public Map<String, Set<GroupRow>> getRemovedFromGoal() {
    return removedFromGoal;
  }
}
