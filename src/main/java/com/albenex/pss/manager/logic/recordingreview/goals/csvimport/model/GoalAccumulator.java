/*
 * Sorts validated goal rows into additions, target updates and removals by comparing them by name
 * with the goals already saved. Rows are keyed by name throughout, and duplicates are detected by
 * name. The create factory builds the name index before feeding in rows, so each comparison is a
 * single map lookup.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model;

import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.validate.GoalCsvValidator;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class GoalAccumulator extends Accumulator<GoalRow> {

  private final HashSet<GoalRow> addedGoals;
  private final HashSet<GoalRow> updatedGoals;
  private final HashSet<GoalRow> removedGoals;
  private final Map<String, GoalRow> savedByName;

  private GoalAccumulator(Set<GoalRow> savedGoals, GoalCsvValidator goalCsvValidator) {
    super(savedGoals, goalCsvValidator);
    addedGoals = new HashSet<>();
    updatedGoals = new HashSet<>();
    removedGoals = new HashSet<>();
    savedByName = new HashMap<>();
    // If two saved goals share a name, whichever comes later in the set's iteration order replaces
    // the earlier one in the index.
    for (GoalRow saved : savedGoals) {
      savedByName.put(saved.getName(), saved);
    }
  }

  public static GoalAccumulator create(
      List<GoalRow> parsedGoalRows, int rowOffset, Set<GoalRow> savedGoals, GoalCsvValidator goalCsvValidator) {
    GoalAccumulator accumulator = new GoalAccumulator(savedGoals, goalCsvValidator);
    accumulator.addParsedRows(parsedGoalRows, rowOffset);
    return accumulator;
  }

  @Override
  public boolean isDuplicateRow(GoalRow row) {
    // A later row whose name was already accepted counts as a duplicate even when its target
    // differs.
    return processedNames.contains(row.getName());
  }

  @Override
  public Class<GoalRow> getRowType() {
    return GoalRow.class;
  }

  @Override
  protected void compareSaved(GoalRow row) {
    GoalRow saved = savedByName.get(row.getName());
    if (saved == null) {
      addedGoals.add(row);
    } else if (!StringUtil.areEqual(saved.getTarget(), row.getTarget())) {
      updatedGoals.add(row);
    }
  }

  @Override
  protected void computeRemovals() {
    // Only saved goals can be removed: saved {A, B} with processed {A, C} removes B, while C was
    // already recorded as added.
    for (GoalRow saved : savedRows) {
      if (!processedNames.contains(saved.getName())) {
        removedGoals.add(saved);
      }
    }
  }

  public Set<GoalRow> getAddedGoals() {
    return addedGoals;
  }

  public Set<GoalRow> getUpdatedGoals() {
    return updatedGoals;
  }

  public Set<GoalRow> getRemovedGoals() {
    return removedGoals;
  }

  public Set<String> getRemovedGoalNames() {
    return removedGoals.stream().map(CsvImportRow::getName).collect(Collectors.toSet());
  }
}
