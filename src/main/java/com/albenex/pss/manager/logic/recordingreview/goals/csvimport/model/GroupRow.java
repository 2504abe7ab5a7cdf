/*
 * CSV row that pairs a name with a goal, bound from the column headed Goal, with value equality
 * over both fields so rows work as set members.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model;

import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.util.StringUtil;
import com.opencsv.bean.CsvBindByName;

import java.util.Objects;

public class GroupRow extends CsvImportRow {

  @CsvBindByName(column = "Goal")
  private String goal;

  public GroupRow() {
    super();
  }

  public GroupRow(String name, String goal) {
    this.name = name;
    this.goal = goal;
  }

  public String getGoal() {
    return goal;
  }

  public void setGoal(String goal) {
    this.goal = goal;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // An instanceof check is used instead of a class check, so subclass instances compare on name
    // and goal too.
    if (other instanceof GroupRow otherGroupRow) {
      return StringUtil.areEqual(getName(), otherGroupRow.getName())
          && StringUtil.areEqual(getGoal(), otherGroupRow.getGoal());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(getName(), getGoal());
  }

  /**
   * Builds the saved-side row from an entity, using the user's username as name and the review
   * goal's name as goal.
   */
  public static GroupRow fromEntity(ReviewGroup group) {
    return new GroupRow(group.getUser().getUsername(), group.getReviewGoal().getName());
  }
}
