/*
 * Unchecked exception for CSV import database lock failures, carrying a message and a cause.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.error;

public class CsvImportDatabaseLockException extends RuntimeException {

  private static final long serialVersionUID = 6658333014048691396L;

  public CsvImportDatabaseLockException(String message, Exception e) {
    super(message, e);
  }
}
