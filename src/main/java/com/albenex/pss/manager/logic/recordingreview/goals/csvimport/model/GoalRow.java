package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model;

import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.util.StringUtil;
import com.opencsv.bean.CsvBindByName;

import java.util.Objects;

/**
 * CSV row that pairs a goal name with its target (kept as text until validated), bound from the
 * column headed Target, with value equality over both fields so rows work as set members.
 */
public class GoalRow extends CsvImportRow {

    @CsvBindByName(column = "Target")
    private String target;

    public GoalRow() {
        super();
    }

    public GoalRow(String name, String target) {
        this.name = name;
        this.target = target;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof GoalRow otherGoalRow) {
            return StringUtil.areEqual(getName(), otherGoalRow.getName())
                    && StringUtil.areEqual(getTarget(), otherGoalRow.getTarget());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), getTarget());
    }

    /**
     * Builds the saved-side row from an entity: the goal's name and target.
     */
    public static GoalRow fromEntity(ReviewGoal goal) {
        return new GoalRow(goal.getName(), String.valueOf(goal.getTarget()));
    }
}
