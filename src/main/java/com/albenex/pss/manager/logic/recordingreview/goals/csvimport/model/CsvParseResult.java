/*
 * Holds the accumulators produced by one parse and lets callers fetch one by its row type.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model;

import java.util.ArrayList;
import java.util.List;

public class CsvParseResult {
  private final List<Accumulator<? extends CsvImportRow>> accumulators;

  public CsvParseResult() {
    accumulators = new ArrayList<>();
  }

  public void addAccumulator(Accumulator<? extends CsvImportRow> accumulator) {
    accumulators.add(accumulator);
  }

  @SuppressWarnings("unchecked")
  public <T extends CsvImportRow> Accumulator<T> getAccumulatorByType(Class<T> type) {
    // A linear scan returns the first accumulator whose getRowType equals the requested class, or
    // null if none was added. The unchecked cast holds because getRowType returns Class<T> for an
    // Accumulator<T>.
    for (Accumulator<? extends CsvImportRow> accumulator : accumulators) {
      if (type.equals(accumulator.getRowType())) {
        return (Accumulator<T>) accumulator;
      }
    }
    return null;
  }
}
