/*
 * Runs a goal and group CSV import. It parses the reader into accumulators, saves them unless this
 * is a dry run, and builds the result from the same accumulators either way. A dry run therefore
 * returns the full set of changes and row errors without writing anything. Saving is all or
 * nothing here: one invalid row in either accumulator stops the save with CsvValidationException.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.adto.CsvImportResultAdto;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.error.CsvImportDatabaseLockException;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.error.CsvPersistenceException;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.error.CsvValidationException;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.CsvParseResult;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GoalAccumulator;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GoalRow;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GroupAccumulator;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GroupRow;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.parse.CsvParseServiceImpl;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.parse.ImportPersistenceService;
import com.albenex.pss.util.CollectionUtil;

import java.io.BufferedReader;

import org.springframework.stereotype.Service;

@Service
public class CsvImportServiceImpl implements CsvImportService {
  private final CsvParseServiceImpl csvParser;
  private final ImportPersistenceService importPersistenceService;

  public CsvImportServiceImpl(
      CsvParseServiceImpl csvParser, ImportPersistenceService importPersistenceService) {
    this.csvParser = csvParser;
    this.importPersistenceService = importPersistenceService;
  }

  @Override
  public CsvImportResultAdto importFromCsv(BufferedReader csvReader, UiBundle.Accessor clientBundle, boolean dryRun)
    throws CsvPersistenceException {

    CsvParseResult parsedRows = csvParser.parse(csvReader, clientBundle);
    // Both casts rely on the parser having added a goal and a group accumulator, since
    // getAccumulatorByType returns null for a missing type.
    GoalAccumulator goalAccumulator = (GoalAccumulator) parsedRows.getAccumulatorByType(GoalRow.class);
    GroupAccumulator groupAccumulator = (GroupAccumulator) parsedRows.getAccumulatorByType(GroupRow.class);

    if (!dryRun) {
      saveOrThrow(goalAccumulator, groupAccumulator);
    }

    // The result is built after any save, so callers see the same changes that were passed to the
    // save.
    return CsvImportResultAdto.build(goalAccumulator, groupAccumulator);
  }

  private void saveOrThrow(GoalAccumulator goalAccumulator, GroupAccumulator groupAccumulator)
      throws CsvPersistenceException, CsvImportDatabaseLockException {
    // Both invalid-row lists are checked before any write, so this method never starts a save with
    // rejected rows present.
    if (CollectionUtil.isEmpty(goalAccumulator.getInvalidRows())
        && CollectionUtil.isEmpty(groupAccumulator.getInvalidRows())) {
      importPersistenceService.saveAndAudit(goalAccumulator, groupAccumulator);
    } else {
      throw new CsvValidationException("Could not save parsed CSV");
    }
  }
}
