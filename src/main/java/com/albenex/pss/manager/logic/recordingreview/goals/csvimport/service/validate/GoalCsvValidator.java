/*
 * Validates one goal row from the CSV import, returning null when the row passes or a
 * CsvImportErrorAdto carrying an error key and message arguments. Checks run in a fixed order and
 * the first failure wins, so the caller-supplied duplicate checker is only applied to rows whose
 * name and target are already valid.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.validate;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.adto.CsvImportErrorAdto;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GoalRow;
import com.albenex.pss.util.StringUtil;

import java.util.function.Function;

/**
 * Goal validation checks that:
 *  * The goal name is not null or empty
 *  * The goal name is not too long.
 *  * The target is valid.
 *  * The goal is not a duplicate.
 *
 */
public class GoalCsvValidator extends BaseCsvValidator<GoalRow> {

    public GoalCsvValidator(UiBundle.Accessor clientBundle) {
        super(clientBundle);
    }

    @Override
    public CsvImportErrorAdto validate(GoalRow goalRow, Function<GoalRow, Boolean> duplicateChecker, int rowNumber) {
        if (goalRow == null) {
            return new CsvImportErrorAdto("errorNullImportedGoal", new String[]{getRowString(rowNumber)});
        }

        String errorKey;
        // Trims the target in place on the row itself, so later code sees the trimmed value.
        if (goalRow.getTarget() != null) {
            goalRow.setTarget(goalRow.getTarget().trim());
        }
        errorKey = null;
        Integer target = parseTarget(goalRow.getTarget());
        // A blank name returns at once with only the row label as argument; every other error also
        // passes the goal name.
        if (StringUtil.isBlank(goalRow.getName())) {
            return new CsvImportErrorAdto("errorGoalNameBlank", new String[]{getRowString(rowNumber)});
        } else if (goalRow.getName().length() > 255) {
            errorKey = "errorGoalNameTooLong";
        } else if (target == null) {
            errorKey = "errorGoalNotANumber";
        } else if (target < 1) {
            errorKey = "errorGoalTargetLessThanOne";
        } else if (target > 1000) {
            errorKey = "errorGoalTargetGreaterThan1000";
        } else if (duplicateChecker.apply(goalRow)) {
            errorKey = "errorDuplicateGoal";
        }

        if (errorKey == null) {
            return null;
        }
        return new CsvImportErrorAdto(errorKey, new String[]{goalRow.getName(), getRowString(rowNumber)});
    }

    /**
     * Returns null for a missing or non-integer value: "12" gives 12, while "abc" or "1.5" give
     * null and are reported as not a number.
     */
    private Integer parseTarget(String target) {
        Integer result;
        try {
            result = target == null ? null : Integer.valueOf(target);
        } catch (NumberFormatException ex) {
            result = null;
        }
        return result;
    }
}
