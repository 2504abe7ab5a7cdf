/*
 * Outcome of validating one row: a success flag, the row number, the row itself and any error.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model;

import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.adto.CsvImportErrorAdto;

public record RowValidationResult(boolean success, int rowNumber, CsvImportRow rawRow, CsvImportErrorAdto error) {
}
