/*
 * Unchecked exception that saveOrThrow raises when any parsed row failed validation, so nothing is
 * saved.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.error;

public class CsvValidationException extends RuntimeException {

  private static final long serialVersionUID = 2155190709477571355L;

  public CsvValidationException(String message) {
    super(message);
  }
}
