/*
 * Shared base for the CSV import row validators: isRowValid runs the subclass's validate on one
 * row and wraps the outcome in a RowValidationResult, treating a null error as a valid row.
 * Subclasses report failures as an error key plus message arguments and use getRowString to add a
 * localised row label.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.validate;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.adto.CsvImportErrorAdto;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.CsvImportRow;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.RowValidationResult;

import java.util.function.Function;

/**
 * This is the base class for group and goal validation .
 */
public abstract class BaseCsvValidator<T extends CsvImportRow> {
    protected final UiBundle.Accessor clientBundle;

    protected BaseCsvValidator(UiBundle.Accessor clientBundle) {
        this.clientBundle = clientBundle;
    }

    /**
     * The duplicate checker is passed through untouched; each subclass decides whether and when to
     * call it.
     */
    public RowValidationResult isRowValid(int rowNumber, T row, Function<T, Boolean> duplicateChecker) {
        CsvImportErrorAdto rowError = validate(row, duplicateChecker, rowNumber);
        return new RowValidationResult(rowError == null, rowNumber, row, rowError);
    }

    protected abstract CsvImportErrorAdto validate(T row, Function<T, Boolean> duplicateChecker, int rowNumber);

    protected String getRowString(int rowNumber) {
        return clientBundle.formatString(UiBundle.Key.ComplianceBulkImportRowNumber, rowNumber);
    }
}
