/*
 * Holds the string keys used to report failures while importing groups and goals from CSV content.
 * Callers pass these values on, so the string value, not the constant name, is what reaches later
 * code.
 */
package com.albenex.pss.manager.util;

/**
 * Final with a private constructor, so it only holds constants and is never instantiated or
 * extended.
 */
public final class ErrorKeys {
  private ErrorKeys() {
    // utility class
  }

  /**
   * Name and value differ here: the constant speaks of a parsed row, but its value is the key for
   * a null imported group.
   */
  public static final String ERROR_NULL_PARSED_ROW = "errorNullImportedGroup";
  public static final String ERROR_GROUP_NAME_BLANK = "errorGroupNameBlank";
  public static final String ERROR_GROUP_GOAL_BLANK = "errorGroupGoalBlank";
  public static final String ERROR_GROUP_DOES_NOT_EXIST = "errorGroupDoesNotExist";
  public static final String ERROR_DUPLICATE_GROUP = "errorDuplicateGroup";
  public static final String ERROR_GOAL_NOT_IN_IMPORT = "errorGoalNotInImport";
  public static final String ERROR_GOAL_NAME_BLANK = "errorGoalNameBlank";
  public static final String ERROR_GOAL_NAME_TOO_LONG = "errorGoalNameTooLong";
  public static final String ERROR_GOAL_NOT_A_NUMBER = "errorGoalNotANumber";
  public static final String ERROR_GOAL_TARGET_LESS_THAN_ONE = "errorGoalTargetLessThanOne";
  public static final String ERROR_DUPLICATE_GOAL = "errorDuplicateGoal";
  public static final String ERROR_GOAL_TARGET_GREATER_THAN_1000 = "errorGoalTargetGreaterThan1000";
  public static final String ERROR_NULL_IMPORTED_GOAL = "errorNullImportedGoal";
  public static final String ERROR_UNKNOWN_GROUP_PARSE_ERROR = "errorUnknownGroupParseError";
  public static final String ERROR_UNKNOWN_GOAL_PARSE_ERROR = "errorUnknownGoalParseError";
  public static final String ERROR_MISSING_GOALS_SECTION_HEADER = "errorMissingGoalsSectionHeader";
  /**
   * The value drops the "Is" that appears in the constant name, so a search for the key text must
   * use the value.
   */
  public static final String ERROR_CSV_CONTENT_IS_EMPTY = "errorCsvContentEmpty";
  public static final String ERROR_GOAL_CSV_MISSING_AFTER_HEADER = "errorGoalCsvMissingAfterHeader";
  public static final String ERROR_GROUP_CSV_MISSING_AFTER_HEADER = "errorGroupCsvMissingAfterHeader";
  public static final String ERROR_MISSING_GROUPS_SECTION_HEADER = "errorMissingGroupsSectionHeader";
  public static final String ERROR_DUPLICATE_GOAL_SECTION_HEADER = "errorDuplicateGoalSectionHeader";
  public static final String ERROR_DUPLICATE_GROUP_SECTION_HEADER = "errorDuplicateGroupSectionHeader";
  public static final String ERROR_MISSING_GOALS_COLUMN_HEADER = "errorMissingGoalsColumnHeader";
  public static final String ERROR_MISSING_GROUPS_COLUMN_HEADER = "errorMissingGroupsColumnHeader";
}
