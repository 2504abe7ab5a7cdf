/*
 * Validates one group row from the CSV import against the known users and groups and, when
 * supplied, the set of goal names in the same import. A missing row, blank name or unknown
 * principal returns an error at once; after that the goal, duplicate and goal-in-import checks run
 * in turn, and the first one that fails sets the reported key. Null from validate means the row is
 * valid.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.validate;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.adto.CsvImportErrorAdto;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GroupRow;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Group validation checks that:
 *  * The name, and goal are not null or empty.
 *  * The user or group exists.
 *  * The group is not a duplicate.
 *  * If goals were also imported then the goal was imported.
 *
 */
public class GroupCsvValidator extends BaseCsvValidator<GroupRow> {
    /**
     * Keyed by the lower-case form of the name; a null map is replaced by an empty one, so every
     * lookup then fails as a missing principal.
     */
    private final Map<String, PssUserOrGroup> principalsByLowerName;
    /**
     * Null means no goals were imported, which turns off the goal-in-import check.
     */
    private final Set<String> importedGoalNames;

    public GroupCsvValidator(UiBundle.Accessor clientBundle,
                             Map<String, PssUserOrGroup> principalsByLowerName,
                             Set<String> importedGoalNames) {
        super(clientBundle);
        this.principalsByLowerName = principalsByLowerName == null ? Map.of() : principalsByLowerName;
        this.importedGoalNames = importedGoalNames;
    }

    @Override
    public CsvImportErrorAdto validate(GroupRow groupRow, Function<GroupRow, Boolean> duplicateChecker, int rowNumber) {
        if (groupRow == null) {
            return new CsvImportErrorAdto("errorNullImportedGroup", new String[]{getRowString(rowNumber)});
        } else if (StringUtil.isBlank(groupRow.getName())) {
            return new CsvImportErrorAdto("errorGroupNameBlank", new String[]{getRowString(rowNumber)});
        }

        PssUserOrGroup userOrGroup = principalsByLowerName.get(PssUserOrGroup.getLowerUserName(groupRow.getName()));
        if (userOrGroup != null) {
            // Replaces the name as typed with the principal's stored username, so the later checks
            // and the error arguments use that spelling.
            groupRow.setName(userOrGroup.getUsername());
        } else {
            return new CsvImportErrorAdto("errorGroupDoesNotExist", new String[]{groupRow.getName(), getRowString(rowNumber)});
        }

        String errorKey = null;
        if (StringUtil.isBlank(groupRow.getGoal())) {
            errorKey = "errorGroupGoalBlank";

        } else if (duplicateChecker.apply(groupRow)) {
            errorKey = "errorDuplicateGroup";
        } else if (importedGoalNames != null && !importedGoalNames.contains(groupRow.getGoal())) {
            errorKey = "errorGoalNotInImport";
        }

        if (errorKey == null) {
            return null;
        }
        return new CsvImportErrorAdto(errorKey, new String[]{groupRow.getName(), groupRow.getGoal(), getRowString(rowNumber)});
    }
}
