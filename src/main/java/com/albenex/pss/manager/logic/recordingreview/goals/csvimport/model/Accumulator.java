/*
 * Base for per-type collectors that validate parsed CSV rows, split them into valid and invalid
 * rows, and compare the valid ones with rows already saved. Subclasses supply duplicate detection
 * and the comparison with saved rows. addParsedRows drives validation and calls computeRemovals
 * once after all rows, so removals see the full processed set.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model;

import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.validate.BaseCsvValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Accumulator<T extends CsvImportRow> {
  protected final HashSet<T> processedRows;
  protected final HashSet<String> processedNames;
  protected final List<RowValidationResult> invalidRows;
  protected final Set<T> savedRows;
  protected final BaseCsvValidator<T> validator;

  protected Accumulator(Set<T> savedRows, BaseCsvValidator<T> validator) {
    processedRows = new HashSet<>();
    processedNames = new HashSet<>();
    invalidRows = new ArrayList<>();
    this.savedRows = savedRows;
    this.validator = validator;
  }

  public abstract boolean isDuplicateRow(T row);

  public abstract Class<T> getRowType();

  protected abstract void compareSaved(T row);

  protected abstract void computeRemovals();

  public Set<T> getProcessedRows() {
    return processedRows;
  }

  public Set<String> getProcessedNames() {
    return processedNames;
  }

  public List<RowValidationResult> getInvalidRows() {
    return invalidRows;
  }

  /**
   * Total rows examined: the valid rows held in the set plus every rejected row.
   */
  public int getRowCount() {
    return processedRows.size() + invalidRows.size();
  }

  protected final void addParsedRows(List<T> rows, int rowOffset) {
    for (T row : rows) {
      // The duplicate check reads only rows accepted before this one, so row order decides which
      // copy is accepted, and rowOffset numbers each row within the file.
      RowValidationResult maybeInvalidRow = validator.isRowValid(rowOffset, row, this::isDuplicateRow);
      if (maybeInvalidRow.success()) {
        addParsedRow(row);
      } else {
        invalidRows.add(maybeInvalidRow);
      }
      rowOffset++;

    }
    // Runs once after the loop because removals are saved rows missing from the complete processed
    // set.
    computeRemovals();
  }

  /**
   * The name is recorded as well as the row because GoalAccumulator detects duplicates and
   * removals by name rather than by row equality.
   */
  private void addParsedRow(T row) {
    processedNames.add(row.getName());
    processedRows.add(row);
    compareSaved(row);
  }
}
