/*
 * Unchecked exception for CSV import persistence failures, built with a message and optionally a
 * wrapped cause.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.error;

public class CsvPersistenceException extends RuntimeException {

  private static final long serialVersionUID = 3756166280517305263L;

  public CsvPersistenceException(String message, Exception e) {
    super(message, e);
  }

  public CsvPersistenceException(String message) {
    super(message);
  }
}
