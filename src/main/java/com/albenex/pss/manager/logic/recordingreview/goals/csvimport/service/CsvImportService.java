/*
 * Contract for importing goals and groups from a CSV reader with a client bundle, optionally as a
 * dry run that does not save.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.adto.CsvImportResultAdto;

import java.io.BufferedReader;

public interface CsvImportService {
  CsvImportResultAdto importFromCsv(BufferedReader csvReader, UiBundle.Accessor clientBundle, boolean dryRun);
}
